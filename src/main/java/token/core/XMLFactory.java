/*
 * Turns an XML stream into a configuration object using one shared XStream, whose aliases map the
 * document's element names onto ConfigurationImpl and its nested challenge-field class.
 */
package token.core;

import com.google.inject.Singleton;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.InputStream;

import token.core.configuration.ConfigurationImpl;

@Singleton
public class XMLFactory implements Factory {
    private static final XStream XSTREAM = new XStream(new DomDriver());

    static {
        XSTREAM.alias("configuration", ConfigurationImpl.class);
        XSTREAM.aliasField("OTPLen", ConfigurationImpl.class, "otpLength");
        XSTREAM.aliasField("OTPType", ConfigurationImpl.class, "otpType");
        XSTREAM.aliasField("signatureLen", ConfigurationImpl.class, "signatureLength");

        // Repeated CRChallengeField elements are gathered straight into the challengeFields
        // collection, with no wrapping element around them.
        XSTREAM.addImplicitCollection(ConfigurationImpl.class, "challengeFields");
        XSTREAM.alias("CRChallengeField", ConfigurationImpl.ChallengeFieldImpl.class);
        XSTREAM.aliasField("CRAttachedLabelText", ConfigurationImpl.ChallengeFieldImpl.class, "attachedLabelText");
        XSTREAM.aliasField("CRChallengeForceFullCapacity", ConfigurationImpl.ChallengeFieldImpl.class, "challengeForceFullCapacity");
        XSTREAM.aliasField("CRChallengeKeyboardType", ConfigurationImpl.ChallengeFieldImpl.class, "challengeKeyboardType");
        XSTREAM.aliasField("CRChallengeLen", ConfigurationImpl.ChallengeFieldImpl.class, "challengeLength");
    }

    /**
     * The type argument only fixes the static return type, because XStream picks the class from
     * the root element's alias. The cast is unchecked, so a mismatch shows up only where the
     * result is used.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(final InputStream inputStream, final Class<T> type) {
        return (T) XSTREAM.fromXML(inputStream);
    }
}
