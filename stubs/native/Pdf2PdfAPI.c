/*
 * Stand-in for the maker's native library Pdf2PdfAPI: each native method of Pdf2PdfAPI calls the
 * static method of the same name in NativeStandIn, with the object first for instance methods.
 */
#include <jni.h>

static jclass cls;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8);
    cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/obbetra/pdf2pdf/NativeStandIn"));
    return JNI_VERSION_1_8;
}

#define S "Ljava/lang/String;"
#define B "[B"
#define IO "Lcom/obbetra/Stream;"
#define API "(Lcom/obbetra/pdf2pdf/Pdf2PdfAPI;"
/* Return types: C type, JNI call, signature. */
#define Z jboolean, Boolean, "Z"
#define I jint, Int, "I"
#define F jfloat, Float, "F"
#define V void, Void, "V"
#define STRING jstring, Object, S
#define BYTE_ARRAYS jobjectArray, Object, "[[B"
#define EXPAND(...) __VA_ARGS__
#define CALL(macro, ...) macro(__VA_ARGS__)
#define NATIVE(type, call, ret, name, method, sig, params, ...) \
    JNIEXPORT type JNICALL Java_com_obbetra_pdf2pdf_Pdf2PdfAPI_##name(JNIEnv *env, EXPAND params) \
    { \
        return (type) (*env)->CallStatic##call##Method(env, cls, (*env)->GetStaticMethodID(env, cls, method, sig ")" ret), ##__VA_ARGS__); \
    }
#define FORWARD(ret, name, sig, params, ...) CALL(NATIVE, ret, name, #name, "(" sig, params, ##__VA_ARGS__)
#define METHOD(ret, name, sig, params, ...) CALL(NATIVE, ret, name, #name, API sig, (jobject self EXPAND params), self, ##__VA_ARGS__)
#define GET(ret, kind, name) CALL(NATIVE, ret, get##name, "get" kind, API S, (jobject self), self, (*env)->NewStringUTF(env, #name))
#define SET(type, sig, kind, name) CALL(NATIVE, V, set##name, "set" kind, API S sig, (jobject self, type value), self, (*env)->NewStringUTF(env, #name), value)
#define TAKES_STRING(name) METHOD(Z, name, S, (, jstring a), a)
#define BOOLEAN(name) GET(Z, "Boolean", name) SET(jboolean, "Z", "Boolean", name)
#define INT(name) GET(I, "Int", name) SET(jint, "I", "Int", name)
#define FLOAT(name) GET(F, "Float", name) SET(jfloat, "F", "Float", name)

FORWARD(V, initialize, S, (jclass c, jstring a), a)
FORWARD(Z, setLicenseKey, S, (jclass c, jstring a), a)
FORWARD(Z, getLicenseIsValid, , (jclass c))
FORWARD(STRING, getProductVersion, , (jclass c))
FORWARD(V, terminate, , (jclass c))
FORWARD(Z, addFontDirectory, S, (jclass c, jstring a), a)

METHOD(Z, createObject, , ())
METHOD(V, destroyObject, , ())
METHOD(I, getErrorCode, , ())
METHOD(STRING, getErrorMessage, , ())
METHOD(Z, beginSession, , (, jstring a))
METHOD(Z, endSession, , ())
METHOD(Z, setSessionPropertyString, , (, jstring a, jstring b))
METHOD(Z, setSessionPropertyBytes, , (, jstring a, jbyteArray b))
METHOD(Z, testSession, , ())

BOOLEAN(EmbedAllFonts)
BOOLEAN(SubsetFonts)
BOOLEAN(EmbedT1asCFF)
BOOLEAN(RemoveSignatures)
BOOLEAN(AnalyzeOnly)
BOOLEAN(ConvertAlways)
BOOLEAN(PostAnalyze)
BOOLEAN(ReportDetails)
BOOLEAN(ReportSummary)
BOOLEAN(AllowDowngrade)
BOOLEAN(AllowUpgrade)
BOOLEAN(FlattenSignatures)
BOOLEAN(NoCache)
BOOLEAN(NoDSS)
BOOLEAN(OCRReembedImages)
BOOLEAN(OCRDeskewImage)
BOOLEAN(OCREmbedBarcodes)
BOOLEAN(OCRRotatePage)
BOOLEAN(OCRBitonalRecognition)
BOOLEAN(Linearize)
BOOLEAN(TryConvertEmbPDF)
BOOLEAN(ForceEmbeddingOfCMaps)
INT(ImageQuality)
INT(Compliance)
INT(ConversionErrorMask)
INT(OCRMode)
FLOAT(OCRResolutionDPI)
FLOAT(OCRThresholdDPI)
GET(STRING, "String", OutputIntentProfile)
GET(STRING, "String", ColorSpaceProfile)
SET(jstring, S, "String", ToUnicodeFile)
TAKES_STRING(setOutputIntentProfile)
TAKES_STRING(setColorSpaceProfile)
METHOD(I, getConversionErrors, , ())

METHOD(Z, convert, S S S S, (, jstring a, jstring b, jstring c, jstring d), a, b, c, d)
METHOD(BYTE_ARRAYS, convertMem, B S, (, jbyteArray a, jstring b), a, b)
METHOD(Z, convertStream, IO S IO IO, (, jobject a, jstring b, jobject c, jobject d), a, b, c, d)
METHOD(Z, convertMem2, B S, (, jbyteArray a, jstring b), a, b)
TAKES_STRING(setMetadata)
METHOD(Z, setMetadataStream, IO, (, jobject a), a)
METHOD(V, setInfoEntry, S S, (, jstring a, jstring b), a, b)
METHOD(STRING, getInfoEntry, S, (, jstring a), a)
METHOD(Z, addSignature, "Lcom/obbetra/pdf2pdf/Signature;", (, jobject a), a)
METHOD(Z, addEmbeddedFile, S S, (, jstring a, jstring b), a, b)
METHOD(Z, addAssociatedFile, S S "I" S S S "Ljava/util/Date;", (, jstring a, jstring b, jint c, jstring d, jstring e, jstring f, jobject g), a, b, c, d, e, f, g)
METHOD(Z, addAssociatedFileMem, B S "I" S S S "Ljava/util/Date;", (, jbyteArray a, jstring b, jint c, jstring d, jstring e, jstring f, jobject g), a, b, c, d, e, f, g)
TAKES_STRING(addZUGFeRDXml)
METHOD(Z, addZUGFeRDXmlMem, B, (, jbyteArray a), a)
METHOD(Z, addInvoiceXml, "I" S S, (, jint a, jstring b, jstring c), a, b, c)
METHOD(Z, addInvoiceXmlMem, "I" B S, (, jint a, jbyteArray b, jstring c), a, b, c)
METHOD(I, getOCRPluginCount, , ())
METHOD(STRING, getOCRPluginName, "I", (, jint a), a)
TAKES_STRING(setOCREngine)
TAKES_STRING(setOCRLanguages)
TAKES_STRING(setOCRParams)
TAKES_STRING(ExportText)
