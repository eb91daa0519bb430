/*
 * Builds and sends one SMTP mail through JavaMail in a single static call. The host is written
 * into the JVM system properties and a session is taken from them. Addresses are parsed into the
 * sender, recipient and optional CC and BCC lists. The text becomes the first body part, and each
 * attachment path becomes a further file part before Transport.send delivers the message.
 */
package com.brinera.essbase.calculator;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
  Class   EssbaseAlert

  Provides a generic service for sending e-mail with a plain text
  body and optional file attachments, given as file paths
  separated by "///".
*/
class EssbaseAlert
{

  public static int send( String host, String mailFrom, String mailTo, String mailCC, String mailBCC, String mailSubject, String mailText, String mailAttachments ) throws MessagingException
  {
    int result = 0;

    // Get system properties
    Properties props = System.getProperties( );
    // Setup mail server
    props.put( "mail.smtp.host", host );
    Session session = Session.getDefaultInstance( props, null );

    // Create the message
    if ( Thread.currentThread( ).getContextClassLoader( ) == null ) {
      // When the thread has no context class loader, it gets this class's loader, so library
      // lookups through the context loader have one to use.
      Thread.currentThread( ).setContextClassLoader( EssbaseAlert.class.getClassLoader( ) );
    }

    MimeMessage message = new MimeMessage( session );
    //------------------- Set from
    InternetAddress[] listaMailFrom = InternetAddress.parse( mailFrom );
    // InternetAddress.parse accepts a comma-separated list, so each address argument may name
    // several addresses. A malformed address raises a MessagingException before anything is sent.
    message.addFrom( listaMailFrom );
    //------------------- Set recipients
    InternetAddress[] listaMailTo = InternetAddress.parse( mailTo );
    message.addRecipients( Message.RecipientType.TO, listaMailTo );
    //------------------- Set CC recipients
    if ( null != mailCC )
    {
      InternetAddress[] listaMailCC = InternetAddress.parse( mailCC );
      message.addRecipients( Message.RecipientType.CC, listaMailCC );
    }
    //------------------- Set BCC recipients
    if ( null != mailBCC )
    {
      InternetAddress[] listaMailBCC = InternetAddress.parse( mailBCC );
      message.addRecipients( Message.RecipientType.BCC, listaMailBCC );
    }
    //------------------- Set subject
    message.setSubject( mailSubject );
    //------------------- create the message part
    Multipart multipart = new MimeMultipart( );
    MimeBodyPart messagePart = new MimeBodyPart( );
    messagePart.setText( mailText );
    //------------------- add main text it to the multipart
    multipart.addBodyPart( messagePart );
    // Following parts are attachments
    if ( null != mailAttachments )
    {
      // i marks the start of the current path and j the next "///" separator. For example,
      // "a.txt///b.pdf" attaches a.txt from 0 to 5 and moves i to 8; the loop then ends, and b.pdf
      // is added below.
      int i = 0;
      int j = 0;
      while ( -1 != ( j = mailAttachments.indexOf( "///", i ) ) )
      {
        messagePart = new MimeBodyPart( );
        FileDataSource source = new FileDataSource( mailAttachments.substring(i, j ) );
        DataHandler dh = new DataHandler( source );
        messagePart.setDataHandler( dh );
        messagePart.setFileName( source.getName( ) );
        multipart.addBodyPart( messagePart );
        i = j + 3 ;
      }

      // last attachment
      if ( i < mailAttachments.length( ) )
      {
        // The text after the last separator is the final path. A trailing "///" leaves i at the
        // length, so no empty part is added.
        messagePart = new MimeBodyPart( );
        FileDataSource source = new FileDataSource( mailAttachments.substring( i ) );
        DataHandler dh = new DataHandler( source );
        messagePart.setDataHandler( dh );
        messagePart.setFileName( source.getName( ) );
        multipart.addBodyPart( messagePart );
      }
    }

    message.setContent( multipart );
    message.setSentDate( new Date( ) );

    Transport.send( message );

    // This is 0 whenever sending completes; failures come out as thrown exceptions instead.
    return result;
  }

}
