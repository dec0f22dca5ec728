package sellatix.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import java.util.Base64;

public class PBEEncrypter implements IDecrypter {

   
   private static final String DefaultAlgorithm = "PBEWithMD5AndDES";
   // Need 8-byte salt for PBE encryption standards
   private static final int SaltLength = 8;
   
   // The encryption cipher
   private Cipher ecipher;
   
   // The decryption cipher
   private Cipher dcipher;
   
   // Iteration count for encryption
   private static final int EncryptionRounds = 1000;
   
   /**
    * Creates an encrypter from a salt and a password.
    * @param salt The extra value added to the password to improve
    *              security. Salt value must be 8 bytes long. 
    *              If salt value exceeds 8 bytes then only last 8 bytes are used; 
    *              if it is less than 8 bytes then padding (0's) is added to it.
    * @throws EncryptionException if initialization of cipher fails
    */
   public PBEEncrypter(String salt, String password) throws EncryptionException {
       this(salt, createSecretKey(password));
   }
   
   /**
    * Creates an encrypter from a salt and a key.
    * @param salt The extra value added to the password to improve
    *              security. Salt value must be 8 bytes long. 
    *              If salt value exceeds 8 bytes then only last 8 bytes are used; 
    *              if it is less than 8 bytes then padding (0's) is added to it.
    * @throws EncryptionException if initialization of cipher fails
    */
   public PBEEncrypter(String salt, SecretKey key) throws EncryptionException {
      String algName = DefaultAlgorithm;
      try {
          ecipher = Cipher.getInstance(algName);
          dcipher = Cipher.getInstance(algName);
          
          if (salt.length() < SaltLength) {
               StringBuffer newSalt = new StringBuffer(salt);
               for (int i=salt.length(); i<SaltLength; i++) {
                  newSalt.append("0");
               }
               salt = newSalt.toString();
          }
          else if(salt.length() > SaltLength) {
              salt = salt.substring(salt.length() - SaltLength, salt.length());
          }
         
          byte[] saltArr = salt.getBytes();
          PBEParameterSpec paramSpec = new PBEParameterSpec(saltArr, EncryptionRounds);
                   
         // Create the ciphers
         ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
         dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
      }
      catch (Throwable e) {
         throw new EncryptionException(e);
      }
   }
   
   /**
    * Encrypts a String
    * @throws EncryptionException if an error occurs during encryption
    */
   public String encrypt(String str) throws EncryptionException {
      String result = null;
      try {
          // Encode the string into bytes using utf-8
          byte[] utf8 = str.getBytes("UTF8");
     
          // Encrypt
          byte[] enc = ecipher.doFinal(utf8);
     
          // Encode bytes to base64 to get a string so that it is printable
          result = Base64.getMimeEncoder().encodeToString(enc);
      }
      catch (Throwable e) {
          throw new EncryptionException(e);
      }

      return result;          
   }
   
   /**
    * Decrypts a Base64 encoded and PBE encrypted string given the key
    * @throws EncryptionException if an error occurs during decryption
    */
   public String decrypt(String str) throws EncryptionException {
     String result = null;
     try {
        // Decode base64 to get bytes
        byte[] dec = Base64.getMimeDecoder().decode(str);

        // Decrypt
        byte[] utf8 = dcipher.doFinal(dec);

        // Decode using utf-8
        result = new String(utf8, "UTF8");
         
     }
     catch (Throwable e) {
         throw new EncryptionException(e);
     }
      
     return result;
   }
   
   /**
    * Constructs a new SecretKey from a given String based on PBE standard
    * @throws EncryptionException if error occurs during key construction
    */
   private static SecretKey createSecretKey(String password) throws EncryptionException {
       
       String algName = DefaultAlgorithm;
       SecretKey key = null;
       String keyString = "";

       try {
           char[] pswd = password.toCharArray();
           PBEKeySpec pbeKeySpec = new PBEKeySpec(pswd);
           SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algName);
           key = keyFactory.generateSecret(pbeKeySpec);
           // For debugging:
           byte[] rawKey = key.getEncoded();
           keyString = new String(rawKey, "UTF8");

       }
       catch (Throwable e2) {

           throw new EncryptionException(e2);
       }

       return key;
 
   }
   
   public static void main(String[] args) {
       try {

           PBEEncrypter pbe = new PBEEncrypter(args[1], args[0]);
           String encrypted = pbe.encrypt(args[2]);
           System.out.println("encrypted: " + encrypted);
           String decrypted = pbe.decrypt(encrypted);
           System.out.println("decrypted: " + decrypted);
       }
       catch (EncryptionException e) {
           e.printStackTrace(System.out);
       }
   }
}
