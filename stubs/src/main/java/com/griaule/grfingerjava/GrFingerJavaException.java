/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"): erro do SDK.
 */
package com.griaule.grfingerjava;

public class GrFingerJavaException extends Exception {
}
