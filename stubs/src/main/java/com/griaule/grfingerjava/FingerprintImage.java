/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): a imagem lida do leitor.
 */
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;

public class FingerprintImage {
	final BufferedImage imagem;

	FingerprintImage(BufferedImage imagem) {
		this.imagem = imagem;
	}
}
