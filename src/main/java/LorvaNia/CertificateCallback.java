package LorvaNia;

/**
 * Decides on a certificate a peer presented, setting accept[0] to take it, and receives log lines.
 */
public interface CertificateCallback
{
}
