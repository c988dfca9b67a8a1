import com.obbetra.pdf2pdf.Pdf2PdfAPI;

/** Convert IN.pdf OUT.pdf LOG.txt: converts IN.pdf to OUT.pdf and writes the log to LOG.txt. */
public class Convert
{
    public static void main(String[] args)
    {
        Pdf2PdfAPI api = new Pdf2PdfAPI();
        if (api.convert(args[0], args[1], "", args[2]))
        {
            System.out.println("Converted " + args[0] + " to " + args[1]);
        }
        else
        {
            System.out.println("Error " + api.getErrorCode() + ": " + api.getErrorMessage());
        }
        api.destroyObject();
    }
}
