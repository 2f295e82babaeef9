/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): o template extraído de uma imagem.
 */
package com.griaule.grfingerjava;

public class Template {
	byte[] dados;
	int qualidade;

	public int getQuality() {
		return qualidade;
	}

	public byte[] getData() {
		return dados;
	}
}
