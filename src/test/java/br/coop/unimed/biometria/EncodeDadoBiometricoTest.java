/*
 * Compares encode64 with the JDK URL-safe Base64 encoder.
 */
package br.coop.unimed.biometria;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class EncodeDadoBiometricoTest {

	@Test
	public void codificaComoBase64UrlEmCadaPreenchimento() {
		byte[] dados = { (byte) 0xFB, (byte) 0xFF, 0x10, 0x7F, (byte) 0x80, 0x3E };
		// Lengths 4, 5 and 6 leave one, two and zero bytes in the last group, giving two, one and
		// no '=' padding.
		for (int tamanho = 4; tamanho <= 6; tamanho++) {
			byte[] parte = Arrays.copyOf(dados, tamanho);
			assertEquals(Base64.getUrlEncoder().encodeToString(parte), EncodeDadoBiometrico.encode64(parte));
		}
	}
}
