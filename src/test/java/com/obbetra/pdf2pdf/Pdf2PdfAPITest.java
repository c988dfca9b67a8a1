/*
 * Exercises Pdf2PdfAPI end to end by building a one-page PDF with PDFBox, passing it through the
 * file, memory and stream conversion calls, then reloading the output with PDFBox to check its
 * pages, log, metadata, attachments, signatures, OCR text and linearization. Helpers build the
 * input and the temporary files, and Bytes stands in for a caller's Stream. Two tests start
 * external programs directly: keytool to create a key store and qpdf to check linearization, so
 * these must be on the PATH.
 */
package com.obbetra.pdf2pdf;

import static org.junit.Assert.*;

import com.obbetra.Stream;
import java.awt.color.*;
import java.io.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.Date;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.font.*;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class Pdf2PdfAPITest
{
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it after the test, so the paths
     * that file() returns never outlive one test.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts with its own
     * Pdf2PdfAPI and with no options left over from another test through this field.
     */
    private final Pdf2PdfAPI _api = new Pdf2PdfAPI();

    /**
     * Serves as input and output at once: reads come from the array passed to the constructor, and
     * writes are collected in _out, so one object can be handed to convertStream as both source
     * and target.
     */
    private static class Bytes extends ByteArrayInputStream implements Stream
    {
        private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

        Bytes(byte[] in)
        {
            super(in);
        }

        public int read(byte[] buffer)
        {
            // ByteArrayInputStream returns -1 once the array is used up, which matches the
            // end-of-stream value that Stream.read promises.
            return read(buffer, 0, buffer.length);
        }

        public boolean write(byte[] buffer)
        {
            _out.writeBytes(buffer);
            return true;
        }
    }

    /**
     * The page uses the standard Helvetica font without embedding it, so an analysis of this PDF
     * finds an unembedded font; the analysis test relies on this.
     */
    private static byte[] pdf() throws IOException
    {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            doc.addPage(new PDPage());
            try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0)))
            {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 40);
                content.newLineAtOffset(72, 600);
                content.showText("Hello world");
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private String file(byte[] data) throws IOException
    {
        // Returns the path as a string because the API takes file names, not Path objects.
        return Files.write(_folder.newFile().toPath(), data).toString();
    }

    private PDDocument convert() throws IOException
    {
        // The error message is the assertion text, so a failed conversion reports why it failed.
        assertTrue(_api.getErrorMessage(), _api.convertMem2(pdf(), ""));
        return Loader.loadPDF(_api.getPDF());
    }

    @Test
    public void answersVersionAndRefusesLicenceAndSessions()
    {
        assertEquals("6.15.0.0", Pdf2PdfAPI.getProductVersion());
        // The || chain stops at the first true result. When all three calls give false,
        // beginSession is the last call made, so the error checked on the next line is the one
        // beginSession set.
        assertFalse(Pdf2PdfAPI.setLicenseKey("key") || Pdf2PdfAPI.getLicenseIsValid() || _api.beginSession("key"));
        assertTrue(_api.getErrorCode() != 0 && _api.getErrorMessage().contains("licence server"));
    }

    @Test
    public void convertWritesPdfAndLogWithTheOptionsSet() throws IOException
    {
        String in = file(pdf());
        _api.setOCRMode(3);
        _api.setOCRThresholdDPI(2.5f);
        assertTrue(!_api.getNoDSS() && _api.getOCRMode() == 3 && _api.getOCRThresholdDPI() == 2.5f);
        assertTrue(_api.convert(in, in + ".pdf", "", in + ".log"));
        assertEquals(1, Loader.loadPDF(new File(in + ".pdf")).getNumberOfPages());
        // (?s) lets . also match line breaks, so the log may hold any number of lines between the
        // input path and the option.
        assertTrue(Files.readString(Path.of(in + ".log")).matches("(?s)Input: " + in + ".*OCRMode = 3.*"));
        // The input file does not exist, so the conversion must fail, and its message must name
        // the missing path.
        assertFalse(_api.convert(in + ".no", in + ".pdf", "", in + ".log"));
        assertTrue(_api.getErrorCode() != 0 && _api.getErrorMessage().contains(in + ".no"));
    }

    @Test
    public void convertsInMemoryAndThroughStreams() throws IOException
    {
        byte[][] result = _api.convertMem(pdf(), "");
        // result[0] holds the PDF and result[1] the log.
        assertTrue(Loader.loadPDF(result[0]).getNumberOfPages() == 1 && new String(result[1]).contains("memory"));
        // A single zero byte is not a PDF. assertFalse on the || requires both that no PDF comes
        // back and that the error code is set.
        assertFalse(_api.convertMem(new byte[1], "")[0] != null || _api.getErrorCode() == 0);
        Bytes in = new Bytes(pdf()), log = new Bytes(new byte[0]);
        // The same Bytes object serves as input and output; its array is read to the end first,
        // and the converted PDF then arrives in _out.
        assertTrue(_api.convertStream(in, "", in, log) && log._out.toString().contains("stream"));
        assertEquals(1, Loader.loadPDF(in._out.toByteArray()).getNumberOfPages());
    }

    @Test
    public void analysisReportsAndMaskedProblemsFail() throws IOException
    {
        _api.setAnalyzeOnly(true);
        _api.setReportDetails(true);
        _api.setReportSummary(true);
        // In analyze-only mode the call succeeds but yields no PDF. 7 is 1|2|4, three problem
        // bits, which matches "Problems: 3" in the summary checked next.
        assertTrue(_api.convertMem2(pdf(), "") && _api.getPDF() == null && _api.getConversionErrors() == 7);
        assertTrue(new String(_api.getLog()).matches("(?s).*Font not embedded: Helvetica.*Problems: 3.*"));
        _api.setAnalyzeOnly(false);
        _api.setConversionErrorMask(1);
        // With mask 1, problem bit 1 is still set, so the call must fail without a PDF. The
        // expected 5 is 1|4, so bit 2 of the analysis above no longer appears after a real
        // conversion.
        assertFalse(_api.convertMem2(pdf(), "") || _api.getPDF() != null || _api.getConversionErrors() != 5);
        _api.setConvertAlways(true);
        // ConvertAlways lets the conversion finish despite the masked bit.
        assertTrue(_api.convertMem2(pdf(), "") && _api.getPDF() != null);
    }

    @Test
    public void resultCarriesProfileMetadataInfoAndFiles() throws IOException
    {
        // gray holds the bytes of Java's built-in gray ICC profile, and xmp is a minimal XMP
        // packet.
        byte[] gray = ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData(), xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'/>".getBytes();
        // An XMP file is not an ICC profile, so the profile is refused and the error code is set.
        assertFalse(_api.setOutputIntentProfile(file(xmp)) || _api.getErrorCode() == 0);
        assertTrue(_api.setOutputIntentProfile(file(gray)) && _api.setMetadataStream(new Bytes(xmp)));
        _api.setInfoEntry("Title", "Report");
        assertFalse(_api.addEmbeddedFile("missing", "missing"));
        assertTrue(_api.addEmbeddedFile(file("1".getBytes()), "1.txt"));
        // The relationship is given by name ("Data"), so index 0 does not matter; in the next call
        // the empty name leaves index 3 to choose it, which the expected list below gives as
        // "Supplement".
        assertTrue(_api.addAssociatedFile(file("2".getBytes()), "Data", 0, "2.csv", "Table", "text/csv", new Date()));
        assertTrue(_api.addAssociatedFileMem("3".getBytes(), "", 3, "3.txt", "Notes", "text/plain", new Date()));
        assertTrue(_api.addZUGFeRDXmlMem("4".getBytes()) && _api.addInvoiceXml(2, file("5".getBytes()), "Invoice"));
        PDDocument doc = convert();
        assertArrayEquals(gray, doc.getDocumentCatalog().getOutputIntents().get(0).getDestOutputIntent().createInputStream().readAllBytes());
        assertArrayEquals(xmp, doc.getDocumentCatalog().getMetadata().toByteArray());
        assertEquals("Report", doc.getDocumentInformation().getTitle());
        // Each entry reads: file name, content, description, MIME subtype and AFRelationship. A
        // plain embedded file expects null for the last three.
        for (String expected : new String[] {"1.txt 1 null null null", "2.csv 2 Table text/csv Data", "3.txt 3 Notes text/plain Supplement",
            "ZUGFeRD-invoice.xml 4 null text/xml Alternative", "factur-x.xml 5 Invoice text/xml Alternative"})
        {
            String name = expected.split(" ")[0];
            var file = doc.getDocumentCatalog().getNames().getEmbeddedFiles().getNames().get(name);
            assertEquals(expected, name + " " + new String(file.getEmbeddedFile().toByteArray()) + " " + file.getFileDescription() + " "
                + file.getEmbeddedFile().getSubtype() + " " + file.getCOSObject().getNameAsString(COSName.AF_RELATIONSHIP));
        }
    }

    @Test
    public void fontsFromRegisteredDirectoriesAreEmbedded() throws IOException
    {
        File fonts = _folder.newFolder();
        // The copy is named Helvetica.ttf so that a lookup by the page font's name finds it in the
        // registered directory.
        Files.copy(PDFont.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"), fonts.toPath().resolve("Helvetica.ttf"));
        // A directory that does not exist must be refused.
        assertFalse(Pdf2PdfAPI.addFontDirectory(fonts + "/missing"));
        assertTrue(Pdf2PdfAPI.addFontDirectory(fonts.toString()));
        _api.setEmbedAllFonts(true);
        convert();
        // Only bit 1, the unembedded-font problem, must be clear; the other bits are not checked.
        assertEquals(0, _api.getConversionErrors() & 1);
    }

    @Test
    public void signaturesAreAddedAndRemoved() throws Exception
    {
        String store = _folder.getRoot() + "/keys.p12";
        // Creates a key store with alias Signer and password secret; waitFor makes sure the file
        // exists before it is read.
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "Signer", "-dname", "CN=Signer", "-keystore", store, "-storepass", "secret").start().waitFor();
        Signature signature = new Signature();
        signature.setName("Signer");
        signature.setStore(store);
        signature.setPassword("wrong");
        signature.setReason("Approved");
        signature.setLocation("Office");
        // The wrong password cannot open the store, so the signature is refused.
        assertFalse(_api.addSignature(signature));
        signature.setPassword("secret");
        assertTrue(_api.addSignature(signature));
        var dictionary = convert().getLastSignatureDictionary();
        // The whole saved file is needed, because the signature's byte range and contents are cut
        // out of these bytes.
        byte[] pdf = _api.getPDF();
        assertEquals("Signer Approved Office", dictionary.getName() + " " + dictionary.getReason() + " " + dictionary.getLocation());
        // The signature is detached, so the signed byte ranges are passed in as the content to
        // verify.
        var cms = new CMSSignedData(new CMSProcessableByteArray(dictionary.getSignedContent(pdf)), new ByteArrayInputStream(dictionary.getContents(pdf)));
        var key = KeyStore.getInstance(new File(store), "secret".toCharArray()).getCertificate("Signer").getPublicKey();
        assertTrue(cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(key)));
        // A second object whose only setting is RemoveSignatures, so the conversion applies no
        // signature of _api.
        Pdf2PdfAPI remover = new Pdf2PdfAPI();
        remover.setRemoveSignatures(true);
        assertTrue(Loader.loadPDF(remover.convertMem(pdf, "")[0]).getSignatureFields().isEmpty());
    }

    @Test
    public void ocrMakesTextOfImagesAndExportsIt() throws IOException
    {
        String in = file(new byte[0]);
        try (PDDocument doc = Loader.loadPDF(pdf()))
        {
            var image = LosslessFactory.createFromImage(doc, new PDFRenderer(doc).renderImageWithDPI(0, 150));
            // Without an append mode, the content stream replaces the page's contents. The page
            // then holds only the rendered image, so its text can come back only through OCR.
            try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0)))
            {
                content.drawImage(image, 0, 0, 612, 792);
            }
            doc.save(in);
        }
        // The || goes on to setOCRLanguages only if setOCREngine gives false; both must fail.
        assertFalse(_api.setOCREngine("unknown") || _api.setOCRLanguages("xx"));
        // Uses the first available OCR plugin, so the test needs at least one plugin to be
        // present.
        assertTrue(_api.setOCREngine(_api.getOCRPluginName(0)) && _api.setOCRLanguages("eng") && _api.ExportText(in + ".txt"));
        assertTrue(_api.getErrorMessage(), _api.convert(in, in + ".pdf", "", in + ".log"));
        assertTrue(Files.readString(Path.of(in + ".txt")).contains("Hello world"));
    }

    @Test
    public void linearizedResultPassesQpdf() throws Exception
    {
        String in = file(pdf());
        _api.setLinearize(true);
        assertTrue(_api.convert(in, in + ".pdf", "", in + ".log"));
        // qpdf exits with 0 only if it finds the file correctly linearized.
        assertEquals(0, new ProcessBuilder("qpdf", "--check-linearization", in + ".pdf").start().waitFor());
    }
}
