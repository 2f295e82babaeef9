package br.coop.unimed.biometria;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 *  Encapsula o dado biométrico capturado e a sua qualidade.
 */
public class DadoBiometrico implements Serializable{
	private int qualidade;
	private String dadoString;
	/**
	 * Raw template bytes. They leave the service only as the base64 text from getDadoBiometrico.
	 */
	private byte[] dado;

	public DadoBiometrico() {
	}

	public DadoBiometrico( int qualidade, byte[] dado) {
		this.qualidade = qualidade;
		this.dado = dado;
	}

	/**
	 * Informa o Byte com o valero da biometria
	 * 
	 * @return Byte com o valero da biometria(padrão gryaule)
	 */
	@JsonIgnore
	public byte[] getDado() {
		// Returns the stored array itself. The capture wait loop polls this for non-null.
		return this.dado;
	}

	/**
	 * Informa a qualidade da biometria.
	 * Informação retornada somente quando a biometria e capturada.
	 * Valores de qualidade: BAIXA(0), MEDIA(1), BOA(2). 
	 * @return qualidade inteiro 
	 */
	public int getQualidade() {
		return this.qualidade;
	}
	
	/**
	 * Informa a string com o valor biométrico.
	 * @return String com o valero da biometria.
	 */
	public String getDadoBiometrico() {
		// Encoding runs on every call, so it always reflects the current bytes. Null bytes give
		// null.
		return this.dado != null ? EncodeDadoBiometrico.encode64(dado) : null;
	}
	
	public void setDadoBiometrico(String dadoString) {
		this.dadoString = dadoString;
	}

	public void setQualidade(int qualidade) {
		this.qualidade = qualidade;
	}

	public void setDado(byte[] dado) {
		this.dado = dado;
	}

	
}
