package it.drarivo.riahelper.util;

import java.util.StringTokenizer;

public class DecimalFormatter {

	
	public DecimalFormatter() {
	}
	
	/**
	 * Rounds half away from zero by adding 0.5·10^-decimalDigits (subtracting it from a negative
	 * value) and then truncating the plain text, never in exponent notation. Example: 3.14159
	 * with 2 digits gives 3.14659, then "3.14". 2.5 with 3 digits gives 2.5005, then "2.500".
	 */
	public static String formatDouble(double value, int decimalDigits) {
		
		double roundAdd = 0.5;
		for (int i = decimalDigits; i > 0; i--) {
			roundAdd /= 10;
		}
		if (value < 0) {
			roundAdd = -roundAdd;
		}
		
		String valueStr = java.math.BigDecimal.valueOf(value + roundAdd).toPlainString();
		
		StringTokenizer st = new StringTokenizer(valueStr, ".");
		// A string with no '.' gets '.' and decimalDigits zeros appended.
		if (st.countTokens() == 1) {
			
			if (decimalDigits == 0) {
				
				return(valueStr);
			}
			else {
				
				String newStr = valueStr+".";
				
				for (int i = 0; i < decimalDigits; i++) {
					newStr = newStr+"0";
				}
				
				return(newStr);
			}				
		}
		else {				
			String integerPart = st.nextToken();
			String decimalPart = st.nextToken();	
			
			if (decimalPart.length() >= decimalDigits) {
				
				String newStr = decimalDigits == 0 ? integerPart : integerPart+"."+decimalPart.substring(0, decimalDigits);
				
				return(newStr);
			}
			else {
				
				for (int i = 0; i < decimalDigits - decimalPart.length(); i++) {
					decimalPart = decimalPart+"0";
				}
				
				String newStr = integerPart+"."+decimalPart;
				
				return(newStr);
			}				
		}
	}	
}
