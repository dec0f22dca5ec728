/*
 * Captures what PBEEncrypter.main prints for a password, a salt and a text, and checks it prints
 * the encrypted form followed by the decrypted text. An encrypter built from the same values must
 * decrypt the printed form; note that the constructor takes the salt first and the password
 * second.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PBEEncrypterTest {
    /** A text long enough that its encrypted form spans several MIME lines. */
    @Test
    public void mainPrintsTheRoundTrip() throws Exception {
        String text = "hello world, a text of more than seventy-six characters that wraps when encoded";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is replaced because main prints there; the old stream is restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            PBEEncrypter.main(new String[] {"pw", "saltsalt", text});
        } finally {
            System.setOut(old);
        }
        String printed = out.toString();
        assertTrue(printed, printed.startsWith("encrypted: "));
        assertTrue(printed, printed.endsWith("decrypted: " + text + System.lineSeparator()));
        // The encrypted part is everything between the two labels and may take several lines.
        String encrypted = printed.substring("encrypted: ".length(), printed.indexOf("decrypted: "));
        // trim drops the line separator that ends the encrypted part.
        assertEquals(text, new PBEEncrypter("saltsalt", "pw").decrypt(encrypted.trim()));
    }
}
