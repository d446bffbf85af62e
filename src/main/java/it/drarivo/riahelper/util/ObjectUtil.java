/*
 * Compares two objects with equals, treating two nulls as equal and a null against a non-null, in
 * either order, as unequal.
 */
package it.drarivo.riahelper.util;

public class ObjectUtil {

	public ObjectUtil() {
	}
	
    public static boolean equalsNullSafe(Object obj1, Object obj2) {
    	
    	boolean ret = false;
    	
    	if ((obj1 == null) && (obj2 == null)) {
    		ret = true;
    	}
    	else if (obj1 != null) {
    		
			ret = obj1.equals(obj2);
    	}
    	
    	return(ret);
    }
}
