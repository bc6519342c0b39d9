/*
 * Colors text in a rule-based editor. Identifier-shaped words found in the keyword list show bold
 * in one color and other identifiers show plain black. A hash starts an italic comment running to
 * end of line. The constructor builds tokens and rules once, while the colors are static and
 * shared by every instance.
 */
package pelroTia.scanner;

import pelroTia.Messages;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

public class PelroTiaScanner extends RuleBasedScanner {
    private static final Color COLOR_KEYWORD = new Color(PlatformUI.getWorkbench().getDisplay(), 127,0,85);
    private static final Color COLOR_COMMENT = new Color(PlatformUI.getWorkbench().getDisplay(), 63,95,191);
    private static final Color COLOR_OTHER = new Color(PlatformUI.getWorkbench().getDisplay(), 0,0,0);

    /**
     * The word rule reads a whole run of Java identifier characters and looks it up here, so an
     * entry is highlighted only when it equals that run exactly.
     */
    private static final String[] KEYWORDS = {
        Messages.IsnCompletionProcessor_printLogCommand,
        Messages.IsnCompletionProcessor_printConsoleCommand,
        Messages.IsnCompletionProcessor_runtoCommand,
        Messages.IsnCompletionProcessor_runduringCommand,
        Messages.IsnCompletionProcessor_pauseCommand,
        Messages.IsnCompletionProcessor_setCommand,
        Messages.IsnCompletionProcessor_checkCommand,
        Messages.IsnCompletionProcessor_terminateCommand
    };

    public PelroTiaScanner() {
        Token keywordToken = new Token(new TextAttribute(COLOR_KEYWORD, null, SWT.BOLD));
        Token commentToken = new Token(new TextAttribute(COLOR_COMMENT, null, SWT.ITALIC));
        Token otherToken = new Token(new TextAttribute(COLOR_OTHER));

        WordRule rule = new WordRule(new IWordDetector() {
            @Override public boolean isWordPart(char c) {return Character.isJavaIdentifierPart(c);}
            @Override public boolean isWordStart(char c) {return Character.isJavaIdentifierStart(c);}
        }, otherToken);

        for (String word : KEYWORDS)
            rule.addWord(word, keywordToken);

        // The word rule is tried first, but "#" is not an identifier start, so comment text falls
        // to the single-line rule, which has no end sequence and so stops at the line end or end
        // of document.
        setRules(new IRule[] {
                rule,
                new SingleLineRule("#", null, commentToken, (char)0, true),
        });
    }
}
