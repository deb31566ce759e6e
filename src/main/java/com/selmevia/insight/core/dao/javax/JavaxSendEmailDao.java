package com.selmevia.insight.core.dao.javax;

import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

public class JavaxSendEmailDao implements SendEmailDao {

    /**
     * This field is static, so the last instance to set both user and password supplies the
     * authenticator for every instance.
     */
    protected static Authenticator auth = null;

    protected static Log log = LogFactory.getLog(JavaxSendEmailDao.class);

    // default to 25
    protected int smtpPort = 25;

    protected String smtpHost;
    protected String smtpUser;
    protected String smtpPassword;
    protected String emailFromAddress;
    protected String emailTemplateDir;
    // CC address added to new registration emails (set to blank to disable CC).
    protected String ccOnRegistration;
    // Set enableTsl to true to enable TLS security for the SMTP connection.
    // Enabling this option enables the "mail.smtp.starttls.enable" property.
    // The default is false.
    protected boolean enableTsl = false;
    // If SMTP over SSL should be used, set sslPort to a non-zero value. In some cases
    // you could also need to enable the TSL property. The default is 0 (no SMTP over SSL).
    protected int sslPort = 0;

    /**
     * Email templates
     */
    private enum Template {
        PASSWORD_RESET("password_reset.txt"), NEW_REGISTRATION("new_registration.txt");

        // Filename
        private String template;

        private Template(String filename) {
            this.template = filename;
        }

        public String getFilename() {
            return this.template;
        }
    }

    /**
     * Initializes java mail. Called after setting the mail properties.
     */
    private void initializeMail() {
        // Each setter calls this, so the authenticator appears only once both user and password
        // are non-empty, in whichever order they are set. It reads the fields when asked, so later
        // changes to user or password are picked up.
        if (StringUtils.isNotEmpty(smtpUser) && StringUtils.isNotEmpty(smtpPassword)) {
            // Constructs a new Authenticator with the specified user and
            // password.
            auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUser, smtpPassword);
                }
            };
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selmevia.insight.core.dao.SendEmailDao
     */
    @Override
    public void sendForgotPassword(String userEmail, String firstName, String newPassword) throws DataAccessException {

        Properties replaceVars = new Properties();
        // Properties rejects null values, so a null first name or password throws
        // NullPointerException here, before any mail is built.
        replaceVars.setProperty("FIRST_NAME", firstName);
        replaceVars.setProperty("PASSWORD", newPassword);

        send(this.emailFromAddress, userEmail, Template.PASSWORD_RESET, replaceVars);
    }

    @Override
    public void sendNewRegistrationEmail(String userEmail, String username) throws DataAccessException {

        Properties replaceVars = new Properties();
        replaceVars.setProperty("USERNAME", username);

        send(this.emailFromAddress, userEmail, Template.NEW_REGISTRATION, replaceVars);
    }

    /**
     * @param from
     *            The FROM e-mail address
     * @param to
     *            The TO e-mail address
     * @param template
     *            The email template whose file is read from the template directory
     * @param replaceVars
     *            This properties object uses the <b>key</b> as the value to replace, and the <b>value</b> as the
     *            replacement value. For example, a key could be <b>exampleVar</b> and the value could be the text
     *            <b>Stanley</b> which would result in the term <b>$exampleVar</b> being replaced with
     *            <b>Stanley</b>. These replacements occur for the subject as well as the body of the email.
     * @throws DataAccessException
     */
    private void send(String from, String to, Template template, Properties replaceVars) throws DataAccessException {
        String messageSubject = "";
        StringBuffer messageBody = new StringBuffer(100);

        boolean messageBodyStarted = false;

        // Reads in the message from the appropriate template.
        FileReader reader = null;
        LineNumberReader lnReader = null;
        try {
            // The path is plain concatenation, so emailTemplateDir needs its own leading and
            // trailing separators.
            reader = new FileReader(System.getProperty("staticResourcePath") + this.emailTemplateDir + template.getFilename());
            lnReader = new LineNumberReader(reader);

            for (String line = lnReader.readLine(); line != null; line = lnReader.readLine()) {
                // The prefix test ignores case, and 9 is the length of "SUBJECT: ". A later
                // subject line replaces an earlier one, and subject lines never enter the body.
                if (line.toUpperCase().startsWith("SUBJECT: ")) {
                    messageSubject = replaceText(line.substring(9), replaceVars);
                } else if (messageBodyStarted || line.trim().length() != 0) {
                    messageBodyStarted = true;
                    messageBody.append(line);
                    messageBody.append("\r\n");
                }
            }

            // Replaces the text in the body
            String content = replaceText(messageBody.toString(), replaceVars);

            send(from, to, messageSubject, content, template == Template.NEW_REGISTRATION);
        } catch (IOException e) {
            e.printStackTrace();
            throw new EmailFailureException("Unexpected IO error reading email template: " + this.emailTemplateDir + template.getFilename(), e);
        } finally {
            // Both readers are closed, and an exception while closing is only printed, so it never
            // hides the outcome of the send.
            try {
                if (reader != null) {
                    reader.close();
                }

                if (lnReader != null) {
                    lnReader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * @param from
     *            The FROM e-mail address
     * @param to
     *            The TO e-mail address
     * @param subject
     *            The email subject
     * @param content
     *            The email body
     * @param includeCc
     *            Whether the CC address is added (new registrations only)
     */
    private void send(String from, String to, String subject, String content, boolean includeCc) throws DataAccessException {

        try {
            // Create some properties and get the default Session
            Properties systemProps = System.getProperties();

            systemProps.put("mail.smtp.host", this.smtpHost);
            systemProps.put("mail.smtp.port", this.smtpPort);

            Session session = null;
            if (auth != null) {
                systemProps.put("mail.smtp.auth", "true");
                // getDefaultInstance hands the session the system properties object itself, so the
                // TLS and SSL entries put after this call still land in the properties it holds.
                session = Session.getDefaultInstance(systemProps, auth);
            } else {
                systemProps.put("mail.smtp.auth", "false");
                session = Session.getDefaultInstance(systemProps);
            }
            // Enable TLS security?
            if (this.enableTsl) {
                systemProps.put("mail.smtp.starttls.enable", "true");
            }
            // For SSL connection:
            if (this.sslPort > 0) {
                systemProps.put("mail.smtp.socketFactory.port", this.sslPort);
                systemProps.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                systemProps.put("mail.smtp.socketFactory.fallback", "false");
            }

            MimeMessage message = new MimeMessage(session);

            // Set the from address
            message.setFrom(new InternetAddress(from));

            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));

            // The CC is added only when the caller asks for it (new registrations),
            // whenever it is non-empty.
            if (includeCc && ccOnRegistration != null && ccOnRegistration.length() > 0) {
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(ccOnRegistration));
            }

            // Set the subject
            message.setSubject(subject);

            // Set the content
            message.setText(content);

            Transport.send(message);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EmailFailureException("There was an unexpected error sending email", e);
        }
    }

    /**
     * Replaces $KEY in the text with the VALUE specified in the replaceVars properties.
     * 
     * @param content
     *            The message string you must have varaibles replaced within
     * @param replaceVars
     *            This properties object uses the <b>key</b> as the value to replace, and the <b>value</b> as the
     *            replacement value. For example, a key could be <b>exampleVar</b> and the value could be the text
     *            <b>Stanley</b> which would result in the term <b>$exampleVar</b> being replaced with
     *            <b>Stanley</b>. These replacements occur for the subject as well as the body of the email.
     * @return A string with all relacements applied
     */
    private String replaceText(String content, Properties replaceVars) {
        String newContent = content;

        for (Object key : replaceVars.keySet()) {
            // The key becomes part of a regex after a literal "$". quoteReplacement keeps "$" and
            // "\" in values literal. For example, "Hi $USERNAME" with USERNAME=jo$h gives "Hi
            // jo$h".
            newContent = newContent.replaceAll("\\$" + (String) key, Matcher.quoteReplacement(replaceVars.getProperty((String) key)));
        }

        return newContent;
    }

    public void setEmailFromAddress(String emailFromAddress) {
        this.emailFromAddress = emailFromAddress;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setEmailTemplateDir(String emailTemplateDir) {
        this.emailTemplateDir = emailTemplateDir;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
        initializeMail();
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
        initializeMail();
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }
/**
 *  Get the CC address for new registrations  
 *  @return a "CC" e-mail address to include on new user registrations.
 */
    public String getCcOnRegistration() {
        return this.ccOnRegistration;
    }
    
    
/**
 * Set the CC address for new registrations - set this value to null or empty  
 * if you wish to disable it (default).
 * @param cc The "CC" e-mail address to include on new user registrations.
 */
    public void setCcOnRegistration(String cc) {
        this.ccOnRegistration = cc;
    }

    /**
     * Returns the TLS enabled property value
     */
    public boolean getEnableTsl() {
        return this.enableTsl;
    }
    
    /**
     *  Set to true to enable the TSL security
     *  (sets the "mail.smtp.starttls.enable" property).
     */
    public void setEnableTsl(boolean enable) {
        this.enableTsl = enable;
    }
    
    /**
     * Returns the port used for SMTP over SSL
     */
    public int getSslPort() {
        return this.sslPort;
    }
    
    /** 
     * Set the port for the SMTP over SSL connection.
     * Set it to 0 to disable the SSL connection, and to
     * the SMTP port value to enable SMTP over SSL.
     */
    public void setSslPort(int port) {
        this.sslPort = port;
    }   
}
