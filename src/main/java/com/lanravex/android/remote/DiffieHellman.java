/*
 * Carries out one side of a Diffie-Hellman exchange in long arithmetic. generatePublicKey draws a
 * random private exponent below 2147483647 and returns generator raised to it mod modulus.
 * computeSharedKey raises the peer's value to that same exponent, so generatePublicKey must be
 * called first.
 */
package com.lanravex.android.remote;

import java.security.SecureRandom;

public class DiffieHellman {
    private long prime = 2147483647L;
    private long generator;
    private long modulus;
    private long privateKey, sharedKey, publicKey;

    public DiffieHellman(long generator, long modulus) throws Exception {
        // Values below 2147483647 keep every product in modPow under 2^62, so result * result
        // cannot overflow a long.
        if (generator >= prime || modulus >= prime)
            throw new Exception("Modulus or generator too large.");
        this.generator = generator;
        this.modulus = modulus;
    }

    /**
     * Square-and-multiply over all 64 bits of the exponent, starting from the top bit.
     */
    private long modPow(long base, long exponent, long modulus) {
        long result = 1L;

        for (int i = 0; i < 64; i++) {
            result = (result * result) % modulus;
            if ((exponent & Long.MIN_VALUE) != 0L) {
                result = (result * base) % modulus;
            }
            exponent = exponent << 1;
        }
        return result;
    }

    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) ((value >> ((7 - i) * 8)) & 0xFF);
        }

        return result;
    }

    private long randomBelow(long limit) {
        return (long) (new SecureRandom().nextDouble() * limit);
    }

    public long computeSharedKey(long interKey) throws Exception {
        if (interKey >= prime)
            throw new Exception("interKey too large");
        sharedKey = modPow(interKey, privateKey, modulus);
        return sharedKey;
    }

    public long generatePublicKey() {
        privateKey = randomBelow(prime);
        publicKey = modPow(generator, privateKey, modulus);

        return publicKey;
    }
}
