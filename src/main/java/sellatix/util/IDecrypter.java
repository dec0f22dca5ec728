package sellatix.util;

/**
 * Turns text into its encrypted form and back.
 */
public interface IDecrypter {
    String encrypt(String str) throws EncryptionException;

    String decrypt(String str) throws EncryptionException;
}
