/*
 * Sends email over SMTP through JavaMail, configured once from EMAIL_* attributes.
 * onInitialisation must run before sendEmail, since it builds the Session, the optional password
 * Authenticator and the fair lock that sendEmail uses. Each send takes that lock and normalises
 * recipients with formatRecipients. It then builds a mixed multipart with the body as UTF-8 HTML
 * followed by one part per attachment, and passes it to Transport. In test mode every message goes
 * only to the configured test recipients, and CC is dropped.
 */
package com.jalrilin.infinity.email.smtp;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.Utils;
import com.jalrilin.infinity.email.EmailAttachment;
import com.jalrilin.infinity.email.EmailService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPEmailService implements EmailService
{
	private Properties properties;
	private Authenticator authenticator;
	private ReentrantLock sessionLock;
	private Session session;
	private String defaultDomain;
	private String sender;
	private String subjectPrefix;
	private boolean test;
	private List<String> testRecipients;

	@Override
	public void onInitialisation(final Attributes<String> attributes) throws Exception
	{
		// Only these keys are required; the subject prefix, test settings, HELO name and SMTP
		// credentials fall back to defaults when absent.
		attributes.validate("EMAIL_DOMAIN","EMAIL_SENDER","EMAIL_SMTP_HOST","EMAIL_SMTP_PORT","EMAIL_SMTP_AUTHENTICATED","EMAIL_SMTP_TLS");

		this.defaultDomain = attributes.getValue("EMAIL_DOMAIN");
		this.sender = attributes.getValue("EMAIL_SENDER");
		this.subjectPrefix = attributes.getValue("EMAIL_SUBJECT_PREFIX","");
		this.test = Boolean.parseBoolean(attributes.getValue("EMAIL_TEST","false"));
		// defaultDomain must already be set here because formatRecipients reads it. An absent
		// setting splits into one empty piece, which is dropped, giving an empty list.
		this.testRecipients = formatRecipients(Arrays.asList(attributes.getValue("EMAIL_TEST_RECIPIENTS","").split(",")));

		// A bare sender name such as "noreply" becomes "noreply@" followed by the EMAIL_DOMAIN
		// value.
		if(!sender.contains("@"))
		{
			sender = sender + "@" + defaultDomain;
		}

		properties=new Properties();
		properties.put("mail.smtp.host",attributes.getValue("EMAIL_SMTP_HOST"));
		// Stored as an Integer; a non-numeric port makes parseInt throw, and initialisation fails.
		properties.put("mail.smtp.port",Integer.parseInt(attributes.getValue("EMAIL_SMTP_PORT")));

		final String helo=attributes.getValue("EMAIL_SMTP_HELO","");

		if(!helo.isEmpty())
		{
			properties.put("mail.smtp.localhost",helo);
		}

		// Boolean.parseBoolean returns true only for "true" in any letter case, so any other value
		// turns the option off.
		if(Boolean.parseBoolean(attributes.getValue("EMAIL_SMTP_TLS")))
		{
			properties.put("mail.smtp.starttls.enable","true");
		}

		// When authentication is off, authenticator stays null and the session is created without
		// one.
		if(Boolean.parseBoolean(attributes.getValue("EMAIL_SMTP_AUTHENTICATED")))
		{
			properties.put("mail.smtp.auth","true");

			final String authUser=attributes.getValue("EMAIL_SMTP_AUTHENTICATED_USER","");
			final String authPassword=attributes.getValue("EMAIL_SMTP_AUTHENTICATED_PASSWORD","");

			this.authenticator = new Authenticator()
			{
				@Override
				protected PasswordAuthentication getPasswordAuthentication()
				{
					return(new PasswordAuthentication(authUser,authPassword));
				}
			};
		}

		session=Session.getInstance(properties,authenticator);

		// A fair lock, so waiting senders acquire it in arrival order; it serialises every send on
		// the shared session.
		sessionLock = new ReentrantLock(true);
	}

	@Override
	public void sendEmail(final String subject,final String body,final List<String> to,final EmailAttachment... attachments) throws Throwable
	{
		// Delegates with an empty CC list, which leaves the message with no CC header.
		sendEmail(subject,body,to,new ArrayList<String>(),attachments);
	}

	@Override
	public void sendEmail(final String subject,final String body,final List<String> to,final List<String> cc,final EmailAttachment... attachments) throws Throwable
	{
		// The raw list is checked before formatting, so a list holding only blank entries passes
		// this check.
		if(to.size() == 0)
		{
			throw new Exception("Recipient list cannot be empty.");
		}

		sessionLock.lock();

		try
		{
			// In test mode the to and cc arguments are ignored entirely.
			final List<String> toSend=(test ? testRecipients : formatRecipients(to));
			final List<String> ccSend=(test ? new ArrayList<String>() : formatRecipients(cc));

			try
			{
				final MimeMessage message=new MimeMessage(session);
				message.setFrom(new InternetAddress(sender));
				// The list is joined with a comma separator into the string form of setRecipients,
				// which parses comma-separated addresses.
				message.setRecipients(Message.RecipientType.TO,Utils.printArray(",",toSend));

				if(!ccSend.isEmpty())
				{
					message.setRecipients(Message.RecipientType.CC,Utils.printArray(",",ccSend));
				}

				// The prefix is prepended with no separator: prefix "[Test] " and subject "Hi"
				// give "[Test] Hi".
				message.setSubject(subjectPrefix + subject,"UTF-8");

				final Multipart mp=new MimeMultipart("mixed");

				final MimeBodyPart htmlPart=new MimeBodyPart();
				htmlPart.setContent(body,"text/html; charset=UTF-8");
				mp.addBodyPart(htmlPart);

				for(EmailAttachment attachment:attachments)
				{
					final MimeBodyPart p=new MimeBodyPart();
					p.attachFile(attachment.getPath());
					// The Content-ID header needs angle brackets; an HTML body refers to the part
					// without them, as cid: followed by the ID.
					p.setContentID("<"+ attachment.getContentId() +">");

					if(attachment.isInline())
					{
						p.setDisposition("inline");
					}

					mp.addBodyPart(p);
				}

				message.setContent(mp);

				Transport.send(message);
			}
			catch(final Throwable throwable)
			{
				ServerUtils.log("Error sending email:",throwable);
				throw throwable;
			}
		}
		finally
		{
			sessionLock.unlock();
		}
	}

	/**
	 * Trims each entry, drops empty ones and adds "@" plus the default domain to any entry without
	 * "@". For example, [" bob ", "", "ann@host"] gives ["bob@" + domain, "ann@host"].
	 */
	private List<String> formatRecipients(final List<String> recipients)
	{
		final List<String> formatted = new ArrayList<>();

		for(String recipient:recipients)
		{
			recipient = recipient.trim();

			if(!recipient.isEmpty())
			{
				if(!recipient.contains("@"))
				{
					recipient = recipient + "@" + defaultDomain;
				}

				formatted.add(recipient);
			}
		}

		return formatted;
	}
}
