/*
 * Holds app configuration: compile-time flags, a helper that names MotionEvent actions for logs,
 * and settings read lazily from the raw XML resource R.raw.config. Each getter first calls init,
 * which on first use parses that resource with SAX into one shared AppConfigParser, and then reads
 * the matching field. Parse errors are caught and ignored. The application context from
 * CustomApplication must therefore be available before any getter runs.
 */
package pl.melterel.template;

import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppConfig {
	public static final boolean debugLog = false;

	/**
	 * Expects an already masked action. An action carrying a pointer index, such as
	 * ACTION_POINTER_DOWN with index 1, which is 261, matches no case and comes back as "261".
	 */
	public static String getMotionActionDescription(int action) {
		switch(action) {
			case MotionEvent.ACTION_DOWN:
			return "ACTION_DOWN";
			case MotionEvent.ACTION_UP:
			return "ACTION_UP";
			case MotionEvent.ACTION_MOVE:
			return "ACTION_MOVE";
			case MotionEvent.ACTION_CANCEL:
			return "ACTION_CANCEL";
			case MotionEvent.ACTION_OUTSIDE:
			return "ACTION_OUTSIDE";
			case MotionEvent.ACTION_POINTER_DOWN:
			return "ACTION_POINTER_DOWN";
			case MotionEvent.ACTION_POINTER_UP:
			return "ACTION_POINTER_UP";
		}

		return String.valueOf(action);
	}

    /**
     * Assigned only in init and never cleared, so it is null only until the first init.
     */
    private static volatile AppConfigParser parser;

    private static boolean isInitialized() {
        return parser != null;
    }

    /**
     * Every getter calls this first, so the first call to any getter parses R.raw.config. It is
     * locked, so a getter on another thread waits until the first parse has ended.
     */
    public static synchronized void init() {
        if(!isInitialized()) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();

                SAXParser parser = factory.newSAXParser();
                // Assigned before parsing. From here on isInitialized is true and init never
                // parses again, even if parse throws. Fields the parse did not reach keep null,
                // false or 0.
                AppConfig.parser = new AppConfigParser();
                // The try-with-resources block closes the stream after parse, and also when parse
                // throws.
                try (InputStream in = CustomApplication.getContext().getResources().openRawResource(R.raw.config)) {
                    parser.parse(in, AppConfig.parser);
                }
            } catch(ParserConfigurationException | IOException | SAXException e) {
            }
        }
    }

    public static String getSenderId() {
        init();
        return parser.senderId;
    }

    public static String getPublicKey() {
        init();
        return parser.publicKey;
    }

    public static String getAppName() {
        init();
        return parser.appName;
    }

    public static String getPaperTitle() {
        init();
        return parser.paperTitle;
    }

    public static String getServerApp() {
        init();
        return parser.serverApp;
    }

    public static String getSupportEmail() {
        init();
        return parser.supportEmail;
    }

    public static boolean isLoginEnabled() {
        init();
        return parser.loginEnabled;
    }

    public static boolean isSubscriptionEnabled() {
        init();
        return parser.subscriptionEnabled;
    }

    public static boolean isPushEnabled() {
        init();
        return parser.pushEnabled;
    }

    /**
     * Returns an ARGB value. A config color written without alpha has already been made opaque by
     * the parser.
     */
    public static int getStartupColor() {
        init();
        return parser.startupColor;
    }

    public static String getResetPassUrl() {
        init();
        return parser.resetPassUrl;
    }

    public static boolean isLoginUserOnly() {
        init();
        return parser.loginUserOnly;
    }

    public static String getPrivacyPolicyUrl() {
        init();
        return parser.privacyPolicyUrl;
    }

    /**
     * These are compile-time constants and, unlike the getters above, are not read from the config
     * file.
     */
    public static final boolean publicStorage = false;
    public static final boolean secure = true;
	public static final boolean isFromSamsungStore = false;
	public static final boolean facebook = true;
	public static final boolean genPdfThumbs = true;
	public static final boolean genEpubThumbs = true;

    /**
     * Collects the trimmed text of each element. At the end of an item element, it stores that
     * text in the field chosen by the item's name attribute. Names it does not know are ignored.
     */
    private static class AppConfigParser extends DefaultHandler {
        private StringBuilder valBuild = new StringBuilder(300);
        private String name;
        public String senderId;
        public String publicKey;
        public String appName;
        public String paperTitle;
        public String serverApp;
        public String supportEmail;
        public boolean loginEnabled;
        public boolean loginUserOnly;
        public boolean subscriptionEnabled;
        public boolean pushEnabled;
        public int startupColor;
        public String resetPassUrl;
        public String privacyPolicyUrl;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // The buffer is cleared at every start tag, so at an end tag it holds only the text
            // received since the most recent start tag.
            valBuild.setLength(0);

            if(qName.equals("item")) {
                name = attributes.getValue("name");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text node in several chunks, so each chunk is appended rather
            // than assigned.
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String val = valBuild.toString().trim();

            if(qName.equals("item")) {
                switch(name) {
                    case "config_sender_id": senderId = val; break;
                    case "config_public_key": publicKey = val; break;
                    case "config_app_name": appName = val; break;
                    case "config_paper_title": paperTitle = val; break;
                    case "config_server_app": serverApp = val; break;
                    case "config_support_email": supportEmail = val; break;
	                // The comparison ignores case, so "TRUE" or "True" gives true. Any other text,
	                // including an empty value, gives false. The same rule applies to the other
	                // boolean items.
	                case "config_login_enabled": loginEnabled = val.toLowerCase().equals("true"); break;
	                case "config_subscription_enabled": subscriptionEnabled = val.toLowerCase().equals("true"); break;
	                case "config_push_enabled": pushEnabled = val.toLowerCase().equals("true"); break;
                    case "config_startup_color":
                        // Parsed as hex without a prefix. For example, "ff8800" gives 0x00ff8800,
                        // which the alpha check below turns into 0xffff8800; "80ff8800" keeps its
                        // alpha 0x80.
                        startupColor = (int) Long.parseLong(val, 16);

                        // no alpha given: make the color opaque
                        if(startupColor >> 24 == 0)
                            startupColor = startupColor | 0xff000000;

                        break;
                    case "config_reset_pass_url": resetPassUrl = val; break;
	                case "config_login_user_only": loginUserOnly = val.toLowerCase().equals("true"); break;
	                case "config_privacy_policy_url": privacyPolicyUrl = val; break;
                }
            }
        }
    }
}
