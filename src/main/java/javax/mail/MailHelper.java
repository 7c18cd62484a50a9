/*
 * Builds and sends an email over SMTP, using SSL on port 465. The two String-content overloads
 * wrap non-null text in a single MimeBodyPart inside a MimeMultipart and then pass it to the
 * Multipart overload. That overload creates a new authenticated Session on each call and fills in
 * the sender, the TO and CC recipients, the subject, the date and the body. It then sends the
 * message synchronously, and nothing is shared between calls.
 */
package javax.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailHelper {


    /**
     * Shortcut for one recipient: no CC list is set, and a null content leaves the multipart with
     * no parts.
     */
    public static void sendReport(final String receiveAddress,final String title,final String content) throws AddressException, MessagingException {
        Multipart mp = new MimeMultipart();
        if (content != null) {
            BodyPart cp = new MimeBodyPart();
            cp.setText(content);
            mp.addBodyPart(cp);
        }

        sendReport(new String[]{receiveAddress},  null,title,mp);
    }

    public static void sendReport(String[] toAddresses, String[] ccAddresses, String subject,String content) throws AddressException, MessagingException {
        Multipart mp = new MimeMultipart();
        if (content != null) {
            BodyPart cp = new MimeBodyPart();
            cp.setText(content);
            mp.addBodyPart(cp);
        }

        sendReport(toAddresses, ccAddresses, subject, mp) ;
    }

    /**
     * A malformed address makes the InternetAddress constructor throw AddressException before
     * anything is sent. A null toAddresses or ccAddresses array skips that recipient type.
     */
    public static void sendReport(String[] toAddresses, String[] ccAddresses, String subject, Multipart msg) throws AddressException, MessagingException {


        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");
        // These socket factory settings open an SSL socket directly on port 465. Setting fallback
        // to false stops the connection from retrying without SSL.
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class",
                "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        // Because mail.smtp.auth is true, the session asks this Authenticator for the fixed sender
        // account's login when the server requires it.
        final Session session = Session.getInstance(props, new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication("reporter@mail.example", "YOUR_PASSWORD");
                    }
                }
        );

        // Debug mode prints the SMTP exchange to the console on every send.
        session.setDebug(true);


        MimeMessage mineMsg = new MimeMessage(session);
        // 　　发件人地址
        mineMsg.setFrom(new InternetAddress("reporter@mail.example"));
        // 　　设置接收人地址
        if (toAddresses != null) {
            InternetAddress[] addressTo = new InternetAddress[toAddresses.length];
            for (int i = 0, len=toAddresses.length; i < len; i++) {
                addressTo[i] = new InternetAddress(toAddresses[i]);
            }
            mineMsg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
        }

        // 设置抄送人地址
        if (ccAddresses != null) {
            InternetAddress[] addressCc = new InternetAddress[ccAddresses.length];

            for (int i = 0, len=ccAddresses.length; i < len; i++) {
                addressCc[i] = new InternetAddress(ccAddresses[i]);
            }
            mineMsg.setRecipients(MimeMessage.RecipientType.CC, addressCc);
        }
        
        // 　　设置邮件标题
        mineMsg.setSubject(subject);

        mineMsg.setSentDate(new Date());

        // 　　设置邮件的内容体
        mineMsg.setContent(msg);

        // Connects, sends and closes in one blocking call, and reports failures as
        // MessagingException.
        Transport.send(mineMsg);

    }

}
