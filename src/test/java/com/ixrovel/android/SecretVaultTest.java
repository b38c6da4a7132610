/*
 * Checks that SecretVault.open returns exactly what seal produced and refuses damaged or malformed
 * input.
 */
package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretVaultTest {
    @Test
    public void openGivesBackWhatSealMadeAndRefusesABrokenEnvelope() throws Exception {
        String envelope = SecretVault.seal("grant: 42");
        assertEquals("grant: 42", SecretVault.open(envelope));
        char last = envelope.charAt(envelope.length() - 1);
        // Swaps the last character for one that surely differs (A becomes B, anything else becomes
        // A), so open must throw.
        String tampered = envelope.substring(0, envelope.length() - 1) + (last == 'A' ? 'B' : 'A');
        assertThrows(Exception.class, () -> SecretVault.open(tampered));
        // Both the short string AQw given to open and an empty plaintext given to seal must be
        // refused.
        assertThrows(IllegalArgumentException.class, () -> SecretVault.open("AQw"));
        assertThrows(IllegalArgumentException.class, () -> SecretVault.seal(""));
    }
}
