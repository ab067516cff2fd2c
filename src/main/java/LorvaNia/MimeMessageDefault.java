package LorvaNia;

/**
 * Declares no members of its own, so all of its behaviour comes from MimeMessageBase.
 */
public class MimeMessageDefault extends MimeMessageBase
{
}
