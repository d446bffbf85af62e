/*
 * Holds a fixed set of English UI strings in a Properties table and returns them by key. The
 * constructor fills in the defaults, and getText returns the trimmed value, or null when the key
 * is absent. The document-title keys append a code to sr.docTitle, so a lookup has to use the
 * exact code string.
 */
package app.settings;

import java.util.Properties;

public class TextBundle {
    /**
     * Protected, so subclasses can add or replace entries. Every value must be a String, because
     * getText casts each value it reads.
     */
    protected Properties entries = new Properties();
    
    public TextBundle() {
        populateDefaults();
    }
    
    /**
     * Public, so calling it again resets the listed keys to these defaults while leaving any other
     * keys in place. A put with an existing key replaces the old value.
     */
    public void populateDefaults() {
        // Values may contain embedded newlines. getText's trim keeps those inner line breaks and
        // strips only leading or trailing whitespace.
        entries.put("textOverlay.mpgMovieImageTextLabel", "MPEG Movie\n(Managed by external application)\nDouble-click to launch movie player");
        entries.put("textOverlay.pdfDocImageTextLabel", "PDF Document\n(Managed by external application)\nDouble-click to launch document viewer");
        
        entries.put("sr.docTitleLabel", "Document Title:");
        entries.put("sr.instNumLabel", "Instance Number:");
        entries.put("sr.subjectLabel", "Subject:");
        entries.put("sr.subjPatientLabel", "Patient");
        entries.put("sr.subjFetusLabel", "Fetus");
        entries.put("sr.subjSpecimenLabel", "Specimen");
        entries.put("sr.patientLabel", "Patient:");
        entries.put("sr.studyLabel", "Study:");
        entries.put("sr.patientNameLabel", "Patient Name:");
        entries.put("sr.patientIDLabel", "Patient ID:");
        entries.put("sr.patientBirthDateLabel", "Patient Birth Date:");
        entries.put("sr.patientSexLabel", "Patient Sex:");
        entries.put("sr.refPhysicianLabel", "Referring Physician:");
        entries.put("sr.completionFlagLabel", "Completion Flag:");
        entries.put("sr.complPartialLabel", "Partial");
        entries.put("sr.complCompleteLabel", "Complete");
        entries.put("sr.verificationFlagLabel", "Verification Flag:");
        entries.put("sr.verifUnverifiedLabel", "Unverified");
        entries.put("sr.verifVerifiedLabel", "Verified");
        entries.put("sr.contentDateTimeLabel", "Content Date/Time:");
        entries.put("sr.bestIllustrOfFindingLabel", "Best Illustration of Finding:");
        entries.put("sr.imageLinkLabel", "View Image");
        
        entries.put("sr.docTitle.18745-0", "Cardiac Catheterization Report");
        entries.put("sr.docTitle.11540-2", "CT Abdomen Report");
        entries.put("sr.docTitle.11538-6", "CT Chest Report");
        entries.put("sr.docTitle.11539-4", "CT Head Report");
        entries.put("sr.docTitle.18747-6", "CT Report");
        entries.put("sr.docTitle.18748-4", "Diagnostic Imaging Report");
        entries.put("sr.docTitle.11522-0", "Echocardiography Report");
        entries.put("sr.docTitle.18760-9", "Ultrasound Report");
        entries.put("sr.docTitle.11541-0", "MRI Head Report");
        entries.put("sr.docTitle.18755-9", "MRI Report");
        entries.put("sr.docTitle.18756-7", "MRI Spine Report");
        entries.put("sr.docTitle.18757-5", "Nuclear Medicine Report");
        entries.put("sr.docTitle.11525-3", "Ultrasound Obstetric and Gyn Report");
        entries.put("sr.docTitle.18758-3", "PET Scan Report");
        entries.put("sr.docTitle.11528-7", "Radiology Report");
    }
    
    public String getText(String key) {
        // A missing key yields null, which is returned unchanged. A value that is not a String
        // would make this cast throw ClassCastException.
        String val = (String) entries.get(key);
        // For example, a stored value of " Patient: " comes back as "Patient:".
        if(val != null)
            val = val.trim();
        return val;
    }
}
