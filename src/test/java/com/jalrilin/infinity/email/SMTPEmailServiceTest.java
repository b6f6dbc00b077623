/*
 * Runs a GreenMail SMTP server on a free local port and configures SMTPEmailService from
 * attributes for SMTP without authentication or TLS. It sends one HTML message with a file
 * attachment, reads it back to check the subject prefix, addresses, parts and attachment, then
 * checks that an empty recipient list is refused. GreenMail stops in finally even when an
 * assertion fails.
 */
package com.jalrilin.infinity.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.StringPair;
import com.jalrilin.infinity.TestServer;
import com.jalrilin.infinity.email.smtp.SMTPEmailService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

/**
 * A message with an HTML body and an attachment sent through SMTPEmailService to GreenMail.
 */
public class SMTPEmailServiceTest
{
	@Test
	public void htmlMessageWithAttachmentArrives() throws Throwable
	{
		int port = TestServer.freePort();
		GreenMail greenMail = new GreenMail(new ServerSetup(port,"127.0.0.1","smtp"));
		greenMail.start();
		
		try
		{
			SMTPEmailService service = new SMTPEmailService();
			service.onInitialisation(Attributes.fromPairs(new StringPair("EMAIL_DOMAIN","example.com"),new StringPair("EMAIL_SENDER","server"),
				new StringPair("EMAIL_SMTP_HOST","127.0.0.1"),new StringPair("EMAIL_SMTP_PORT","" + port),new StringPair("EMAIL_SMTP_AUTHENTICATED","false"),
				new StringPair("EMAIL_SMTP_TLS","false"),new StringPair("EMAIL_SUBJECT_PREFIX","[KD] ")));
			
			File card = File.createTempFile("card",".txt");
			Files.writeString(card.toPath(),"ace of cups");
			
			service.sendEmail("Welcome","<b>Hello</b>",List.of("ann"),new EmailAttachment(card.getPath(),"card",false));
			
			// Waits up to 5000 ms for one message before the assertions read it.
			assertTrue(greenMail.waitForIncomingEmail(5000,1));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			MimeMultipart parts = (MimeMultipart) message.getContent();
			// Part 0 is the HTML body and part 1 the attachment.
			MimeBodyPart attachment = (MimeBodyPart) parts.getBodyPart(1);
			
			assertEquals("[KD] Welcome",message.getSubject());
			assertEquals("server@example.com",message.getFrom()[0].toString());
			assertEquals("ann@example.com",message.getAllRecipients()[0].toString());
			assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
			assertEquals("<b>Hello</b>",parts.getBodyPart(0).getContent());
			assertEquals(card.getName(),attachment.getFileName());
			// The "card" name passed to EmailAttachment returns as the content ID in angle
			// brackets, while the file name is the temp file's own.
			assertEquals("<card>",attachment.getContentID());
			assertEquals("ace of cups",attachment.getContent());
			
			try
			{
				service.sendEmail("None","",new ArrayList<String>());
				fail();
			}
			catch(Exception exception)
			{
				assertEquals("Recipient list cannot be empty.",exception.getMessage());
			}
		}
		finally
		{
			greenMail.stop();
		}
	}
}

// End of File
