/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): o template são os níveis de cinza da
 * imagem, um byte por pixel, linha a linha; a qualidade vem do desvio padrão deles.
 */
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;

public class MatchingContext {

	public MatchingContext() throws GrFingerJavaException {
	}

	public Template extract(FingerprintImage imagem) throws GrFingerJavaException {
		Template template = new Template();
		enroll(imagem, 0, template);
		return template;
	}

	public int enroll(FingerprintImage imagem, int limite, Template template) throws GrFingerJavaException {
		BufferedImage img = imagem.imagem;
		byte[] dados = new byte[img.getWidth() * img.getHeight()];
		double soma = 0, somaQuadrados = 0;
		int i = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int cinza;
				if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
					cinza = img.getRaster().getSample(x, y, 0);
				} else {
					int rgb = img.getRGB(x, y);
					cinza = (299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
				}
				dados[i++] = (byte) cinza;
				soma += cinza;
				somaQuadrados += cinza * cinza;
			}
		}
		double media = soma / dados.length;
		double desvio = Math.sqrt(somaQuadrados / dados.length - media * media);
		template.dados = dados;
		template.qualidade = desvio < 32 ? 0 : desvio < 64 ? 1 : 2;
		return template.qualidade;
	}
}
