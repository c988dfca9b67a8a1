/*
 * Stand-in for the maker's native library Pdf2PdfAPI, called by stubs/native/Pdf2PdfAPI.c.
 * Problem bits of the analysis: 1 a font is not embedded, 2 no output intent, 4 no XMP metadata.
 */
package com.obbetra.pdf2pdf;

import com.obbetra.Stream;
import java.awt.color.*;
import java.io.*;
import java.nio.file.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.*;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.*;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

class NativeStandIn
{
    private static final String[] RELATIONSHIPS = {"Source", "Data", "Alternative", "Supplement", "EncryptedPayload", "FormData", "Schema", "Unspecified"};
    private static final Map<Long, NativeStandIn> _objects = new ConcurrentHashMap<>();
    private static final AtomicLong _count = new AtomicLong();
    private static final List<File> _fontDirectories = new ArrayList<>();
    private static String _version;

    private final Map<String, Object> _options = new LinkedHashMap<>();
    private final Map<String, String> _info = new LinkedHashMap<>();
    private final List<Map.Entry<Signature, CMSSignedDataGenerator>> _signers = new ArrayList<>();
    private final List<Attachment> _attachments = new ArrayList<>();
    private byte[] _metadata;
    private int _errors;
    private int _code;
    private String _message = "";

    private record Attachment(String name, byte[] data, String relationship, String description, String mimeType, Date modified)
    {
    }

    private interface Step
    {
        void run() throws Exception;
    }

    private interface Sink
    {
        void write(byte[] pdf, byte[] log) throws Exception;
    }

    static void initialize(String version)
    {
        _version = version;
    }

    static String getProductVersion()
    {
        return _version;
    }

    static void terminate()
    {
        _objects.clear();
        _fontDirectories.clear();
    }

    static boolean setLicenseKey(String licenseKey)
    {
        return false;
    }

    static boolean getLicenseIsValid()
    {
        return false;
    }

    static boolean beginSession(Pdf2PdfAPI api)
    {
        return refuse(api);
    }

    static boolean endSession(Pdf2PdfAPI api)
    {
        return refuse(api);
    }

    static boolean setSessionPropertyString(Pdf2PdfAPI api)
    {
        return refuse(api);
    }

    static boolean setSessionPropertyBytes(Pdf2PdfAPI api)
    {
        return refuse(api);
    }

    static boolean testSession(Pdf2PdfAPI api)
    {
        return refuse(api);
    }

    private static boolean refuse(Pdf2PdfAPI api)
    {
        return attempt(api, () ->
        {
            throw new IllegalStateException("No licence server answers sessions");
        });
    }

    static boolean createObject(Pdf2PdfAPI api)
    {
        api._handle = _count.incrementAndGet();
        _objects.put(api._handle, new NativeStandIn());
        return true;
    }

    static void destroyObject(Pdf2PdfAPI api)
    {
        _objects.remove(api._handle);
    }

    static int getErrorCode(Pdf2PdfAPI api)
    {
        return of(api)._code;
    }

    static String getErrorMessage(Pdf2PdfAPI api)
    {
        return of(api)._message;
    }

    static int getConversionErrors(Pdf2PdfAPI api)
    {
        return of(api)._errors;
    }

    static boolean getBoolean(Pdf2PdfAPI api, String name)
    {
        return of(api).get(name, false);
    }

    static int getInt(Pdf2PdfAPI api, String name)
    {
        return of(api).get(name, 0);
    }

    static float getFloat(Pdf2PdfAPI api, String name)
    {
        return of(api).get(name, 0f);
    }

    static String getString(Pdf2PdfAPI api, String name)
    {
        return of(api).get(name, null);
    }

    static void setBoolean(Pdf2PdfAPI api, String name, boolean value)
    {
        of(api)._options.put(name, value);
    }

    static void setInt(Pdf2PdfAPI api, String name, int value)
    {
        of(api)._options.put(name, value);
    }

    static void setFloat(Pdf2PdfAPI api, String name, float value)
    {
        of(api)._options.put(name, value);
    }

    static void setString(Pdf2PdfAPI api, String name, String value)
    {
        of(api)._options.put(name, value);
    }

    static boolean setOutputIntentProfile(Pdf2PdfAPI api, String path)
    {
        return setProfile(api, "OutputIntentProfile", path);
    }

    static boolean setColorSpaceProfile(Pdf2PdfAPI api, String path)
    {
        return setProfile(api, "ColorSpaceProfile", path);
    }

    private static boolean setProfile(Pdf2PdfAPI api, String name, String path)
    {
        return attempt(api, () ->
        {
            ICC_Profile.getInstance(path);
            setString(api, name, path);
        });
    }

    static boolean setMetadata(Pdf2PdfAPI api, String metadataFilename)
    {
        return attempt(api, () -> of(api)._metadata = file(metadataFilename).call());
    }

    static boolean setMetadataStream(Pdf2PdfAPI api, Stream stream)
    {
        return attempt(api, () -> of(api)._metadata = read(stream));
    }

    static void setInfoEntry(Pdf2PdfAPI api, String key, String value)
    {
        of(api)._info.put(key, value);
    }

    static String getInfoEntry(Pdf2PdfAPI api, String key)
    {
        return of(api)._info.get(key);
    }

    static boolean addFontDirectory(String fontDirectory)
    {
        return new File(fontDirectory).isDirectory() && _fontDirectories.add(new File(fontDirectory));
    }

    static boolean addSignature(Pdf2PdfAPI api, Signature signature)
    {
        return attempt(api, () ->
        {
            char[] password = signature.getPassword().toCharArray();
            KeyStore store = KeyStore.getInstance(new File(signature.getStore()), password);
            PrivateKey key = (PrivateKey) store.getKey(signature.getName(), password);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256with" + key.getAlgorithm(), key, (X509Certificate) store.getCertificate(signature.getName())));
            generator.addCertificates(new JcaCertStore(List.of(store.getCertificateChain(signature.getName()))));
            of(api)._signers.add(Map.entry(signature, generator));
        });
    }

    static boolean addEmbeddedFile(Pdf2PdfAPI api, String filename, String name)
    {
        return attach(api, file(filename), name, null, null, null, new Date());
    }

    static boolean addAssociatedFile(Pdf2PdfAPI api, String filename, String relationship, int relationshipIndex, String title, String description, String mimeType, Date modified)
    {
        return attach(api, file(filename), title, relationship.isEmpty() ? RELATIONSHIPS[relationshipIndex] : relationship, description, mimeType, modified);
    }

    static boolean addAssociatedFileMem(Pdf2PdfAPI api, byte[] data, String relationship, int relationshipIndex, String title, String description, String mimeType, Date modified)
    {
        return attach(api, () -> data, title, relationship.isEmpty() ? RELATIONSHIPS[relationshipIndex] : relationship, description, mimeType, modified);
    }

    static boolean addZUGFeRDXml(Pdf2PdfAPI api, String filename)
    {
        return attach(api, file(filename), "ZUGFeRD-invoice.xml", "Alternative", null, "text/xml", new Date());
    }

    static boolean addZUGFeRDXmlMem(Pdf2PdfAPI api, byte[] data)
    {
        return attach(api, () -> data, "ZUGFeRD-invoice.xml", "Alternative", null, "text/xml", new Date());
    }

    static boolean addInvoiceXml(Pdf2PdfAPI api, int xmlPrefixVersionProfile, String filename, String description)
    {
        setInt(api, "InvoiceXmlPrefixVersionProfile", xmlPrefixVersionProfile);
        return attach(api, file(filename), "factur-x.xml", "Alternative", description, "text/xml", new Date());
    }

    static boolean addInvoiceXmlMem(Pdf2PdfAPI api, int xmlPrefixVersionProfile, byte[] data, String description)
    {
        setInt(api, "InvoiceXmlPrefixVersionProfile", xmlPrefixVersionProfile);
        return attach(api, () -> data, "factur-x.xml", "Alternative", description, "text/xml", new Date());
    }

    private static boolean attach(Pdf2PdfAPI api, Callable<byte[]> data, String name, String relationship, String description, String mimeType, Date modified)
    {
        return attempt(api, () -> of(api)._attachments.add(new Attachment(name, data.call(), relationship, description, mimeType, modified)));
    }

    static int getOCRPluginCount(Pdf2PdfAPI api)
    {
        return engines().size();
    }

    static String getOCRPluginName(Pdf2PdfAPI api, int item)
    {
        return engines().get(item);
    }

    private static List<String> engines()
    {
        try
        {
            exec(new byte[0], "tesseract", "--version");
            return List.of("tesseract");
        }
        catch (Exception e)
        {
            return List.of();
        }
    }

    static boolean setOCREngine(Pdf2PdfAPI api, String engine)
    {
        return attempt(api, () -> setString(api, "OCREngine", check(engines().contains(engine), "Unknown OCR engine ", engine)));
    }

    static boolean setOCRLanguages(Pdf2PdfAPI api, String value)
    {
        return attempt(api, () ->
        {
            List<String> codes = List.of(value.split("[\\s,+]+"));
            check(new String(exec(new byte[0], "tesseract", "--list-langs")).lines().toList().containsAll(codes), "Unknown OCR languages ", value);
            setString(api, "OCRLanguages", String.join("+", codes));
        });
    }

    static boolean setOCRParams(Pdf2PdfAPI api, String value)
    {
        setString(api, "OCRParams", value);
        return true;
    }

    static boolean ExportText(Pdf2PdfAPI api, String fileExport)
    {
        setString(api, "ExportText", fileExport);
        return true;
    }

    static boolean convert(Pdf2PdfAPI api, String inputPathname, String outputPathname, String options, String logPathname)
    {
        return convert(api, inputPathname, file(inputPathname), options, (pdf, log) ->
        {
            Files.write(Path.of(logPathname), log);
            if (pdf != null)
            {
                Files.write(Path.of(outputPathname), pdf);
            }
        });
    }

    static byte[][] convertMem(Pdf2PdfAPI api, byte[] input, String options)
    {
        byte[][] result = new byte[2][];
        convert(api, "memory", () -> input, options, (pdf, log) ->
        {
            result[0] = pdf;
            result[1] = log;
        });
        return result;
    }

    static boolean convertStream(Pdf2PdfAPI api, Stream inputStream, String options, Stream outputStream, Stream logStream)
    {
        return convert(api, "stream", () -> read(inputStream), options, (pdf, log) ->
        {
            logStream.write(log);
            check(pdf == null || outputStream.write(pdf), "Output stream not written", "");
        });
    }

    static boolean convertMem2(Pdf2PdfAPI api, byte[] input, String options)
    {
        return convert(api, "memory", () -> input, options, (pdf, log) ->
        {
            api._pdf = pdf;
            api._log = log;
        });
    }

    private static boolean convert(Pdf2PdfAPI api, String name, Callable<byte[]> input, String options, Sink sink)
    {
        return attempt(api, () -> of(api).convert(name, input, options, sink));
    }

    private void convert(String name, Callable<byte[]> input, String options, Sink sink) throws Exception
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintStream log = new PrintStream(text);
        byte[] pdf = null;
        log.println("Input: " + name + "\nOptions: " + options);
        _options.forEach((key, value) -> log.println(key + " = " + value));
        try (PDDocument doc = Loader.loadPDF(input.call()))
        {
            boolean analyzeOnly = get("AnalyzeOnly", false);
            _errors = analyze(doc, log, true);
            if (!analyzeOnly)
            {
                removeSignatures(doc);
                embedFonts(doc);
                recognize(doc);
                _info.forEach(doc.getDocumentInformation()::setCustomMetadataValue);
                if (_metadata != null)
                {
                    doc.getDocumentCatalog().setMetadata(new PDMetadata(doc, new ByteArrayInputStream(_metadata)));
                }
                setOutputIntent(doc);
                attach(doc);
                _errors = analyze(doc, log, get("PostAnalyze", false));
            }
            int masked = _errors & get("ConversionErrorMask", 0);
            check(masked == 0 || !analyzeOnly && get("ConvertAlways", false), "Conversion errors in the mask: ", String.valueOf(masked));
            if (analyzeOnly)
            {
                return;
            }
            String export = (String) _options.remove("ExportText");
            if (export != null)
            {
                Files.writeString(Path.of(export), new PDFTextStripper().getText(doc));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            byte[] result = get("Linearize", false) ? linearize(out.toByteArray()) : out.toByteArray();
            for (var signer : _signers)
            {
                result = sign(result, signer.getKey(), signer.getValue());
            }
            pdf = result;
        }
        finally
        {
            sink.write(pdf, text.toByteArray());
        }
    }

    private int analyze(PDDocument doc, PrintStream log, boolean report) throws IOException
    {
        Map<String, Integer> problems = new LinkedHashMap<>();
        for (PDPage page : doc.getPages())
        {
            for (COSName name : page.getResources().getFontNames())
            {
                PDFont font = page.getResources().getFont(name);
                if (!font.isEmbedded())
                {
                    problems.put("Font not embedded: " + font.getName(), 1);
                }
            }
        }
        if (doc.getDocumentCatalog().getOutputIntents().isEmpty())
        {
            problems.put("No output intent", 2);
        }
        if (doc.getDocumentCatalog().getMetadata() == null)
        {
            problems.put("No XMP metadata", 4);
        }
        if (report && get("ReportDetails", false))
        {
            problems.keySet().forEach(log::println);
        }
        if (report && get("ReportSummary", false))
        {
            log.println("Problems: " + problems.size());
        }
        return problems.values().stream().reduce(0, (a, b) -> a | b);
    }

    private void removeSignatures(PDDocument doc) throws IOException
    {
        List<PDField> fields = new ArrayList<>(doc.getSignatureFields());
        boolean flatten = get("FlattenSignatures", false);
        if (!fields.isEmpty() && (flatten || get("RemoveSignatures", false)))
        {
            // Flattening draws only widgets that keep an appearance.
            if (!flatten)
            {
                fields.forEach(field -> field.getWidgets().forEach(widget -> widget.setAppearance(null)));
            }
            doc.getDocumentCatalog().getAcroForm().flatten(fields, false);
        }
    }

    private void embedFonts(PDDocument doc) throws IOException
    {
        for (PDPage page : doc.getPages())
        {
            PDResources resources = page.getResources();
            for (COSName name : resources.getFontNames())
            {
                PDFont font = resources.getFont(name);
                Optional<File> file = _fontDirectories.stream().map(directory -> new File(directory, font.getName() + ".ttf")).filter(File::isFile).findFirst();
                if (get("EmbedAllFonts", false) && !font.isEmbedded() && file.isPresent())
                {
                    resources.put(name, PDTrueTypeFont.load(doc, file.get(), WinAnsiEncoding.INSTANCE));
                }
            }
        }
    }

    private void recognize(PDDocument doc) throws Exception
    {
        if (get("OCREngine", null) == null)
        {
            return;
        }
        float dpi = get("OCRResolutionDPI", 0f) == 0 ? 300 : get("OCRResolutionDPI", 0f);
        PDFTextStripper stripper = new PDFTextStripper();
        for (int i = 0; i < doc.getNumberOfPages(); i++)
        {
            stripper.setStartPage(i + 1);
            stripper.setEndPage(i + 1);
            if (!stripper.getText(doc).isBlank())
            {
                continue;
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(i, dpi), "png", image);
            String command = "tesseract stdin stdout --dpi " + Math.round(dpi) + " -l " + get("OCRLanguages", "eng") + " -c textonly_pdf=1 " + get("OCRParams", "").replaceAll("\\S+", "-c $0") + " pdf";
            try (PDDocument text = Loader.loadPDF(exec(image.toByteArray(), command.split("\\s+"))))
            {
                PDPage page = doc.getPage(i);
                PDFormXObject form = new LayerUtility(doc).importPageAsForm(text, 0);
                try (PDPageContentStream content = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true))
                {
                    content.transform(Matrix.getScaleInstance(page.getMediaBox().getWidth() / form.getBBox().getWidth(), page.getMediaBox().getHeight() / form.getBBox().getHeight()));
                    content.drawForm(form);
                }
            }
        }
    }

    private void setOutputIntent(PDDocument doc) throws IOException
    {
        String profile = get("OutputIntentProfile", null);
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        if (profile != null || catalog.getOutputIntents().isEmpty())
        {
            byte[] data = profile == null ? ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData() : Files.readAllBytes(Path.of(profile));
            PDOutputIntent intent = new PDOutputIntent(doc, new ByteArrayInputStream(data));
            intent.setOutputConditionIdentifier(profile == null ? "sRGB" : new File(profile).getName());
            catalog.setOutputIntents(List.of(intent));
        }
    }

    private void attach(PDDocument doc) throws IOException
    {
        if (_attachments.isEmpty())
        {
            return;
        }
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(catalog);
        PDEmbeddedFilesNameTreeNode tree = Objects.requireNonNullElseGet(names.getEmbeddedFiles(), PDEmbeddedFilesNameTreeNode::new);
        Map<String, PDComplexFileSpecification> files = new TreeMap<>(Objects.requireNonNullElse(tree.getNames(), Map.of()));
        COSArray associated = Objects.requireNonNullElseGet(catalog.getCOSObject().getCOSArray(COSName.AF), COSArray::new);
        for (Attachment attachment : _attachments)
        {
            PDEmbeddedFile file = new PDEmbeddedFile(doc, new ByteArrayInputStream(attachment.data()));
            file.setSubtype(attachment.mimeType());
            file.setModDate(new Calendar.Builder().setInstant(attachment.modified()).build());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile(attachment.name());
            spec.setFileDescription(attachment.description());
            spec.setEmbeddedFile(file);
            files.put(attachment.name(), spec);
            if (attachment.relationship() != null)
            {
                spec.getCOSObject().setName(COSName.AF_RELATIONSHIP, attachment.relationship());
                associated.add(spec);
            }
        }
        tree.setNames(files);
        names.setEmbeddedFiles(tree);
        catalog.getCOSObject().setItem(COSName.AF, associated);
    }

    private static byte[] linearize(byte[] pdf) throws Exception
    {
        Path file = Files.write(Files.createTempFile("pdf2pdf", ".pdf"), pdf);
        try
        {
            return exec(new byte[0], "qpdf", "--linearize", file.toString(), "-");
        }
        finally
        {
            Files.delete(file);
        }
    }

    private static byte[] sign(byte[] pdf, Signature signature, CMSSignedDataGenerator generator) throws Exception
    {
        try (PDDocument doc = Loader.loadPDF(pdf))
        {
            PDSignature dictionary = new PDSignature();
            dictionary.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            dictionary.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            dictionary.setName(signature.getName());
            dictionary.setReason(signature.getReason());
            dictionary.setLocation(signature.getLocation());
            dictionary.setSignDate(Calendar.getInstance());
            doc.addSignature(dictionary);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExternalSigningSupport external = doc.saveIncrementalForExternalSigning(out);
            external.setSignature(generator.generate(new CMSProcessableByteArray(external.getContent().readAllBytes()), false).getEncoded());
            return out.toByteArray();
        }
    }

    private static byte[] exec(byte[] input, String... command) throws Exception
    {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream())
        {
            in.write(input);
        }
        byte[] output = process.getInputStream().readAllBytes();
        check(process.waitFor() == 0, "Failed: ", String.join(" ", command));
        return output;
    }

    private static boolean attempt(Pdf2PdfAPI api, Step step)
    {
        NativeStandIn object = of(api);
        try
        {
            step.run();
            object._code = 0;
            object._message = "";
            return true;
        }
        catch (Exception e)
        {
            object._code = 1;
            object._message = e.toString();
            return false;
        }
    }

    private static String check(boolean condition, String message, String value)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message + value);
        }
        return value;
    }

    private static Callable<byte[]> file(String path)
    {
        return () -> Files.readAllBytes(Path.of(path));
    }

    private static byte[] read(Stream stream)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = stream.read(buffer)) >= 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static NativeStandIn of(Pdf2PdfAPI api)
    {
        return _objects.get(api._handle);
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name, T otherwise)
    {
        return (T) _options.getOrDefault(name, otherwise);
    }
}
