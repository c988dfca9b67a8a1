package com.obbetra.pdf2pdf;

import com.obbetra.NativeLibrary;
import com.obbetra.Stream;

import java.util.Date;

/**
* This class represents the Pdf2PdfAPI object which provides a high-level interface for converting PDFs to PDF/A or PDF/X formats.
* It offers options for font embedding, color profiles, image quality, signatures, OCR, metadata and embedded or associated files.
*/
public class Pdf2PdfAPI extends NativeLibrary
{
    /**
     * No Java code in this class reads or writes this field. It is protected, so subclasses and
     * native code can reach it.
     */
    protected long _handle;
    /**
     * Holds the output PDF bytes that getPDF() returns. Set to null by the constructor.
     */
    protected byte[] _pdf;
    /**
     * Holds the log bytes that getLog() returns. Set to null by the constructor.
     */
    protected byte[] _log;
    
    // Initialize the native library; load it explicitly if it is not linked yet.
    static
    {
        // Only UnsatisfiedLinkError is caught here. Any other error or runtime exception from the
        // first initialize call is not retried and fails class initialization.
        try
        {
            // This first try loads nothing. It only succeeds if the native library is already
            // loaded in this JVM. Otherwise the call to the unlinked native method throws
            // UnsatisfiedLinkError, and the handler below loads the library.
            initialize("6.15.0.0");
        }
        catch (UnsatisfiedLinkError e)
        {
            // System.loadLibrary maps the bare name to the platform file name, for example a lib
            // prefix and .so suffix, or a .dll suffix. It searches java.library.path and throws
            // UnsatisfiedLinkError if no such file is found there.
            System.loadLibrary("Pdf2PdfAPI");
            // If this second attempt fails too, the error leaves the static initializer as an
            // ExceptionInInitializerError. The class then stays unusable for the life of the JVM,
            // and every later use throws NoClassDefFoundError. The version string must be kept the
            // same as in the first attempt above.
            initialize("6.15.0.0");
        }
    }
    
    /**
     * Sets the license key.
     *@param licenseKey  String representation of a valid license key.
     *@return  true if the license key is valid and has successfully been activated, false otherwise.
    */
    public static native boolean setLicenseKey(String licenseKey);    
        
    /**
     * Returns whether or not the library can be used with the current license.
     *@return  true if the library can be used, false otherwise.
    */
    public static native boolean getLicenseIsValid();
    
    /**
    * Returns the version of the product.
    *@return  A String object representing the product version
    */
    public static native String getProductVersion();
    
    /**
     * Releases all allocated resources.
    */
    public static native void terminate();
    
    /**
     * Creates the Pdf2PdfAPI object instance.
    */
    public Pdf2PdfAPI()
    {
        // The boolean result is discarded, so the constructor completes even when this call
        // reports failure. Callers can only tell from later calls, such as getErrorCode() and
        // getErrorMessage().
        createObject();
        // These assignments run after createObject(), so they replace anything it stored in these
        // fields. If they are moved above the call, that ordering changes.
        _pdf = null;
        _log = null;
    }
    
    private native boolean createObject();
    
    /**
    * Destroys the native Pdf2PdfAPI object releasing all allocated memory.
    */
    public native void destroyObject();
    
    /**
    * Retrieves the error of the last operation.
    *@return  The numerical error code.
    */
    public native int getErrorCode();
    
    /**
    * Retrieves the description of the error of the last operation.
    *@return  The String object carrying the error description.
    */
    public native String getErrorMessage();
    
    /**
    * Gets the option of embedding all fonts.
    *@return Whether fonts will be embedded.
    */
    public native boolean getEmbedAllFonts();
    
    /**
    * Sets the option of embedding all fonts.
    *@param value Value that indicates whether fonts are to be embedded.
    */
    public native void setEmbedAllFonts(boolean value);
    
    /**
    * Gets the option of subsetting fonts.
    *@return  Whether fonts will be subsetted
    */
    public native boolean getSubsetFonts();
    
    /**
    * Sets the option of subsetting fonts.
    *@param value  Whether fonts should be subsetted
    */
    public native void setSubsetFonts(boolean value);
    
    /**
    * Gets the option of converting Type1 fonts to CFF fonts
    *@return  Whether Type1 fonts will be converted to CFF (Compact Font Format)
    */
    public native boolean getEmbedT1asCFF();
    
    /**
    * Sets the option of converting Type1 fonts to CFF fonts
    *@param value  Whether Type1 fonts should be converted to CFF (Compact Font Format) 
    */
    public native void setEmbedT1asCFF(boolean value);
    
    /**
    * Gets the option to remove digital signatures from the PDF document
    *@return  Whether signatures existing in the input PDF document will be removed.
    */
    public native boolean getRemoveSignatures();
    
    /**
    * Sets the option to remove digital signatures from the PDF document
    *@param value  Whether signatures existing in the input PDF document are to be removed.
    */
    public native void setRemoveSignatures(boolean value);
    
    /**
    * Sets the result PDF/A's or PDF/X's OutputIntent color profile to use.
    *@param value  Path to an ICC profile file.
    *@return  Whether file has been accepted and registered
    * @see #getOutputIntentProfile
    */
    public native boolean setOutputIntentProfile(String value);
    
    /**
    * Returns the result PDF/A's or PDF/X's OutputIntent color profile in use.
    *@return  Path to the file of the ICC profile
    * @see #setOutputIntentProfile
    */
    public native String getOutputIntentProfile();
    
    /**
    * Sets the result PDF's colorspace color profile to use.
    *@param value  Path to an ICC profile file.
    *@return  Whether file has been accepted and registered
    */
    public native boolean setColorSpaceProfile(String value);
    
    /**
    * Returns the result PDF's color profile in use.
    *@return  Path to the file of the ICC profile
    */
    public native String getColorSpaceProfile();
    
    /**
    * Returns the image quality (JPEG) used for replaced images.
    *@return  The image quality
    */
    public native int getImageQuality();
    
    /**
    * Sets the image quality (JPEG) used for replaced images.
    *@param value  The image quality
    */
    public native void setImageQuality(int value);
    
    /**
    * Sets the option of analyzing only.
    *@param value  True: PDF file will only be checked, but not converted. False: Normal operation.
    */
    public native void setAnalyzeOnly(boolean value);
    
    /**
    * Gets the option of analyzing only.
    *@return True: PDF file will only be checked, but not converted. False: Normal operation.
    */
    public native boolean getAnalyzeOnly();
    
    /**
    * Sets the option of converting always even if an error occurred.
    *@param value  True: To ignore conversion errors and convert always.
    */
    public native void setConvertAlways(boolean value);
    
    /**
    * Gets the option of converting always even if an error occurred.
    *@return True: Ignore conversion errors and convert always.
    */
    public native boolean getConvertAlways();
    
    /**
    * Gets the value of the PostAnalyze option
    *@return If true a post analysis will follow a conversion.
    */
    public native boolean getPostAnalyze();
    
    /**
    * Sets the value of the PostAnalyze option
    *@param value If true a post analysis will follow a conversion.
    */
    public native void setPostAnalyze(boolean value);
    
    /**
    * Sets detailed reporting on or off.
    *@param value  True shows detailed reporting of occurred errors.
    */
    public native void setReportDetails(boolean value);
    
    /**
    * Gets detailed reporting on or off.
    *@return  Retrieves whether detail reporting is switched on or off.
    */
    public native boolean getReportDetails();
    
    /**
    * Sets summary reporting on or off.
    *@param value  True shows summary reporting.
    */
    public native void setReportSummary(boolean value);
    
    /**
    * Gets summary reporting on or off.
    *@return  Retrieves whether summary reporting is switched on or off.
    */
    public native boolean getReportSummary();
    
    /**
    * Sets the compliance level to be reached.
    * @param  value The compliance level
    */
    public native void setCompliance(int value);
    
    /**
    * Returns the compliance level to be reached.
    *@return  The compliance level
     * @see #setCompliance
    */
    public native int getCompliance();
    
    /**
    * Sets whether a conversion to a lower conformance level is allowed.
    *@param value  True means that conversions like these may be performed.
    */
    public native void setAllowDowngrade(boolean value);
    
    /**
    * Gets whether a conversion to a lower conformance level is allowed.
    *@return True means that conversions like these may be performed.
    */
    public native boolean getAllowDowngrade();
    
    /**
    * Sets whether a conversion to a higher conformance level is allowed.
    *@param value  True means that conversions like these may be performed.
    */
    public native void setAllowUpgrade(boolean value);
    
    /**
    * Gets whether a conversion to a higher conformance level is allowed.
    *@return True means that conversions like these may be performed
    */
    public native boolean getAllowUpgrade();
    
    /**
    * Gets the conversion errors that occurred.
    *@return  The conversion errors
    */
    public native int getConversionErrors();
    
    /**
    * Sets the conversion error mask
    *@param _mask Mask value
    */
    public native void setConversionErrorMask(int _mask);
    
    /**
    * Gets the currently set conversion error value mask
    *@return Current mask value
    */
    public native int getConversionErrorMask();
    
    /**
    * Gets the option of flattening of all signatures.
    *@return  True: All existing signatures are flattened instead of removing them entirely.
    */
    public native boolean getFlattenSignatures();
    
    /**
    * Sets the option of flattening of all signatures.
    *@param value  True: All existing signatures are flattened instead of removing them entirely.
    */
    public native void setFlattenSignatures(boolean value);
    
    /**
    * Session
    * Start a new session
    *@param licenseKey  Value of the License Key of the user.
    */
    public native boolean beginSession(String licenseKey);
    
    /**
    * Session
    * End a session
    */
    public native boolean endSession();
    
    /**
    * Session
    * Set session property to a string
    *@param name  name of property
    *@param value  value of property
    */
    public native boolean setSessionPropertyString(String name, String value);
    
    /**
    * Session
    * Set session property value as byte array
    *@param name  name of property
    *@param value  value of property
    */
    public native boolean setSessionPropertyBytes(String name, byte[] value);
    
    /**
    * Session
    * Test the validity of the session
    */
    public native boolean testSession();
    
    /**
    * Cache
    * Get whether caching is off
    *@return  True, if caching is off, false if caching is on
    */
    public native boolean getNoCache();
    
    /**
    * Cache
    * Set caching on or off
    *@param value  True, if caching is off, false if caching is on
    */
    public native void setNoCache(boolean value);
    
    /**
    * Gets the option of not adding DSS (Document Security Store) for signatures.
    *@return  True, if DSS is disabled
    */
    public native boolean getNoDSS();
    
    /**
    * Sets the option of not adding DSS (Document Security Store) for signatures.
    *@param value  True disables DSS.
    */
    public native void setNoDSS(boolean value);
    
    /**
    * Adds a digital signature to the PDF document.
    *@param Sign  Information of the signature to be signed
    */
    public native boolean addSignature(Signature Sign);
    
    /**
    * Converts to a PDF/A- or PDF/X-compliant PDF.
    *@param inputPathname  The pathname of the input PDF file.
    *@param outputPathname  The pathname of the output PDF file that will be generated.
    *@param options  Options, separated by space characters.
    *@param logPathname  The pathname of the output log file to be generated.
    *@return  true if the conversion was successful, false otherwise.
    */
    public native boolean convert(String inputPathname, String outputPathname, String options, String logPathname);
    
    /**
    * Converts a given PDF byte array to a PDF/A- or PDF/X-compliant PDF byte array.
    *@param input  Buffer containing the input PDF.
    *@param options  Options to apply. See convert()
    *@return  Array of byte arrays for output and log
    */
    public native byte[][] convertMem(byte[] input, String options);
    
    /**
    * Converts a PDF stream to a compliant PDF stream.
    *@param inputStream  Stream of the input PDF
    *@param options  Options to apply. See convert()
    *@param outputStream  Stream receiving the output PDF.
    *@param logStream  Stream receiving the log output.
    *@return  true if the conversion was successful, false otherwise.
    */
    public native boolean convertStream(Stream inputStream, String options, Stream outputStream, Stream logStream);
    
    /**
    * Converts a PDF byte array to a compliant PDF. The results are available through getPDF() and getLog().
    *@param inputBuffer  Array containing the input PDF
    *@param options  Options to apply. See convert()
    *@return  true if the conversion was successful, false otherwise.
    */
    public native boolean convertMem2(byte[] inputBuffer, String options);
    
    /**
    * Retrieves the PDF result after an (already done) conversion
    */
    public byte[] getPDF()
    {
        // Returns the field itself, not a copy. Changes a caller makes to the array are seen by
        // every later caller. The result is null after construction until something assigns the
        // field.
        return _pdf;
    }
    
    /**
    * Retrieves the log result after an (already done) conversion
    */
    public byte[] getLog()
    {
        // Returns the field itself, not a copy. It stays null after construction until something
        // assigns it.
        return _log;
    }
    
    /**
    * Sets own metadata from an XML file
    *@param metadataFilename  Filename
    */
    public native boolean setMetadata(String metadataFilename);
    
    /**
    * Sets own metadata from an XML stream
    *@param metadataFileStream  Stream containing the metadata XML
    */
    public native boolean setMetadataStream(Stream metadataFileStream);
    
    /**
    * Registers an additional folder containing fonts.
    *@param fontDirectory  Path of the fonts.
    *@return  Registered or not?
    */
    public static native boolean addFontDirectory(String fontDirectory);
    
    /**
    * Sets an entry in the Info dictionary.
    *@param key  Key string
    *@param value  Value of key string
    */
    public native void setInfoEntry(String key, String value);
    
    /**
    * Returns an entry in the Info dictionary.
    *@param key  Key string
    *@return  Value of key string
    * @see #setInfoEntry
    */
    public native String getInfoEntry(String key);
    
    /**
    * Sets the OCR engine to use.
    *@param engine  OCR engine to use.
    *@return True, if the OCR engine has been set.
    */
    public native boolean setOCREngine(String engine);
    
    /**
      * Sets the languages used for OCR.
      *@param value Language codes
    */
    public native boolean setOCRLanguages(String value);
    
    /**
    * Sets parameters that will be passed to the OCR engine
    *@param value  String of params, the syntax depends on the engine.
    */
    public native boolean setOCRParams(String value);
    
    /**
    * Gets the number of available OCR plugins
    *@return Number of available plugins
    */
    public native int getOCRPluginCount();
    
    /**
    * Gets the name of an OCR plugin
    *@param _item Index of the plugin, see getOCRPluginCount()
    */
    public native String getOCRPluginName(int _item);
    
    /**
    * Sets the OCR mode
    *@param value OCR mode
    */
    public native void setOCRMode(int value);
    
    /**
    * Gets the OCR mode
    */
    public native int getOCRMode();
    
    /**
     * Gets the option to reembed images when doing OCR
    */
    public native boolean getOCRReembedImages();
    
    /**
     * Sets the option to reembed images when doing OCR
    */
    public native void setOCRReembedImages(boolean value);
    
    /**
     * Gets the option to automatically deskew images
    */
    public native boolean getOCRDeskewImage();
    
    /**
     * Sets the option to automatically deskew images
    *@param value 
    */
    public native void setOCRDeskewImage(boolean value);
    
    /**
     * Gets the option to embed recognized barcodes
    */
    public native boolean getOCREmbedBarcodes();
    
    /**
     * Sets the option to embed recognized barcodes
    */
    public native void setOCREmbedBarcodes(boolean value);
    
    /**
     * Gets the option to rotate pages when doing OCR
    */
    public native boolean getOCRRotatePage();
    
    /**
     * Sets the option to rotate pages when doing OCR
    */
    public native void setOCRRotatePage(boolean value);
    
    /**
     * Sets the resolution for OCR
    */
    public native void setOCRResolutionDPI(float value);
    
    /**
     * Gets the resolution for OCR
    */
    public native float getOCRResolutionDPI();
    
    /**
     * Sets the threshold resolution for OCR
    *@param value 
    */
    public native void setOCRThresholdDPI(float value);
    
    /**
     * Gets the threshold resolution for OCR
    */
    public native float getOCRThresholdDPI();
    
    /**
    * Sets whether to use bitonal recognition for OCR
    *@param value  Whether to use bitonal recognition
    */
    public native void setOCRBitonalRecognition(boolean value);
    
    /**
    * Current setting. Set via setOCRBitonalRecognition()
    */
    public native boolean getOCRBitonalRecognition();
    
    /**
    * Exports text to a text file
    *@param fileExport  Pathname and filename
    */
    public native boolean ExportText(String fileExport);
    
    /**
    * Gets the option of Linearization.
    *@return True: PDF file will be saved as linearized file (Fast Web View).
    */
    public native boolean getLinearize();
    
    /**
    * Sets the option of Linearization.
    *@param value True: PDF file will be saved as linearized file (Fast Web View).
    */
    public native void setLinearize(boolean value);
    
    /**
     * Gets the option to try to convert embedded PDF files.
    */
    public native boolean getTryConvertEmbPDF();
    
    /**
     * Sets the option to try to convert embedded PDF files.
    *@param value 
    */
    public native void setTryConvertEmbPDF(boolean value);
    
    /**
    * Adds an embedded file
    *@param filename 
    *@param name 
    */
    public native boolean addEmbeddedFile(String filename, String name);
    
    /**
    * Adds a new associated file
    *@param filename  filename
    *@param afRelationString  AF relationship
    *@param mimeType  Mime type
    *@param title  Title
    *@param modificationTimeStamp  Modification timestamp
    */
    public native boolean addAssociatedFile(String filename, String afRelationString, int afRelation, String title, String description, String mimeType, java.util.Date modificationTimeStamp);
    
    /**
    * Adds a new associated file filled from memory
    * See addAssociatedFile
    *@param filebuffer  filemem
    *@param afRelationString  AF relationship
    *@param mimeType  Mime type
    *@param title  Title
    *@param modificationTimeStamp  Modification timestamp
    */
    public native boolean addAssociatedFileMem(byte[] filebuffer, String afRelationString, int afRelation, String title, String description, String mimeType, java.util.Date modificationTimeStamp);
    
    /**
    * Adds a ZUGFeRD xml file
    *@param filename 
    */
    public native boolean addZUGFeRDXml(String filename);
    
    /**
    * Adds a ZUGFeRD xml file from memory
    *@param filemem 
    */
    public native boolean addZUGFeRDXmlMem(byte[] filemem);
    
    /**
    * Adds an invoice XML file
    * @return boolean - true, for success added
    */
    public native boolean addInvoiceXml(int xmlPrefixVersionProfile, String filename, String description);
    
    /**
    * Adds an invoice XML file from memory, see addInvoiceXml()
    *@param filemem  Memory containing an XML
    * @return boolean - true, for success added
    */
    public native boolean addInvoiceXmlMem(int xmlPrefixVersionProfile, byte[] filemem, String description);
    
    /**
     * Gets the switch to force embedding of CMaps.
    */
    public native boolean getForceEmbeddingOfCMaps();
    
    /**
     * Sets the switch to force embedding of CMaps.
    *@param bEmbed 
    */
    public native void setForceEmbeddingOfCMaps(boolean bEmbed);
    
    /**
     * Sets the ToUnicode file
    */
    public native void setToUnicodeFile(String toUnicodeFilename);
    
    /**
     * This is the static method the static initializer calls. It is native, so calling it before
     * the library is loaded throws UnsatisfiedLinkError, and the fallback in the static block
     * relies on that.
     */
    protected static native void initialize(String version);
    
    /**
     * The collector calls this at no fixed time, or never, so native memory is not freed at a
     * predictable point. Callers that need it released promptly call destroyObject() themselves.
     */
    @Override
    protected void finalize() throws Throwable
    {
        destroyObject();
    }    
}
