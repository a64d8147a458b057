/*
 * Spring bean that issues random alphanumeric API tokens and remembers only the most recent one.
 * generateToken replaces the stored token, so a token stops validating as soon as another is
 * generated. isCurrentToken checks a caller's token against the stored one.
 */
package nl.allemex.pt.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TokenService {

    private static final String UPPERCASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWERCASE_LETTERS = UPPERCASE_LETTERS.toLowerCase(Locale.ROOT);
    private static final String DIGITS = "0123456789";
    private static final String ALPHANUMERIC = UPPERCASE_LETTERS + LOWERCASE_LETTERS + DIGITS;


    private final int tokenLength;
    private final char[] symbols;
    private final Random random;
    private final AtomicReference<String> currentToken;

    /**
     * Length comes from api.token.length, 40 by default; each character is drawn from 62 symbols
     * using SecureRandom.
     */
    public TokenService(@Value("${api.token.length:40}") final int tokenLength) {
        this.tokenLength = tokenLength;
        this.symbols = ALPHANUMERIC.toCharArray();
        this.random = new SecureRandom();
        this.currentToken = new AtomicReference<>();
    }

    public String generateToken() {
        final char[] buf = new char[tokenLength];
        for (int idx = 0; idx < buf.length; ++idx) {
            buf[idx] = symbols[random.nextInt(symbols.length)];
        }
        String token = new String(buf);

        return this.currentToken.updateAndGet(t -> token);
    }

    public boolean isCurrentToken(final String token) {
        // False before the first generateToken, since the reference starts as null, and false for
        // blank input.
        return StringUtils.isNotBlank(token) && token.equals(this.currentToken.get());
    }
}
