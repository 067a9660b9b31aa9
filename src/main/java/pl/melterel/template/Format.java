/*
 * Lists the two document formats a publication can have, EPub and PDF.
 */
package pl.melterel.template;

public enum Format { fmtEPub, fmtPdf }
