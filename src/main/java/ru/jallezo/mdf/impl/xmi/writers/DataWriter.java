package ru.jallezo.mdf.impl.xmi.writers;

/**
 * The SAX writer that XMI11WriterSAX2 writes its XMI through. Attribute names are written from
 * their local names, and elements given a namespace URI get the prefix forced with forceNSDecl.
 */
public class DataWriter extends com.megginson.sax.DataWriter {
}
