/*
 * Encrypts one file into another with AES in CBC mode, and later decrypts the second file back
 * over the first. encrypt creates a fresh random 128-bit key and an IV and keeps both only in this
 * instance's fields, so decrypt works only on the same object after a successful encrypt. Both
 * methods stream in 4096-byte chunks and turn any exception into a false result.
 */
package org.weltebex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FileCipher {

    File in;
    File out;
    /**
     * Generated anew on each encrypt call, so a second encrypt replaces the key needed for the
     * first output.
     */
    SecretKey secretKey;
    // IV generated during encryption, needed to decrypt in CBC mode
    byte[] iv;
    public FileCipher(File in, File out) {
        this.in = in;
        this.out = out;
    }
    public boolean encrypt(String password) {
        try {

            KeyGenerator generator= KeyGenerator.getInstance("AES");
            generator.init(128);
            secretKey = generator.generateKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Initialising without an IV makes the provider pick a random one, which is read back
            // on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            iv = cipher.getIV();
            try (FileInputStream inputStream = new FileInputStream(in);
                 FileOutputStream outputStream = new FileOutputStream(out)) {
            byte[] bytes = new byte[4096];
            int read;
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            while ((read = inputStream.read(bytes)) != -1)
            {
                cipherOutputStream.write(bytes, 0, read);
            }
            inputStream.close();
            // Closing the cipher stream writes the final padded block. Without this call the
            // output would lack its last block and fail to decrypt.
            cipherOutputStream.close();
            }
            return true;

        }catch (Exception e){

        }
        return false;
    }

    /**
     * Reads the encrypted file and overwrites the original input file with the plaintext. If
     * encrypt never succeeded, the null key or IV makes init throw, so the method prints the stack
     * trace and returns false.
     */
    public boolean decrypt(){
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            try (FileInputStream inputStream = new FileInputStream(out);
                 FileOutputStream outputStream = new FileOutputStream(in)) {
            byte[] bytes = new byte[4096];
            int read;
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            while ((read = cipherInputStream.read(bytes)) != -1)
            {
                outputStream.write(bytes, 0, read);
            }
            inputStream.close();
            outputStream.close();
            }
            return true;

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

}
