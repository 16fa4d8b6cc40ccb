// Stand-in for g.a.a.o.b.d_2, the expression library the occasion checks use (static a(String) parses an
// "exps" expression, evaluate(Map) gives its value over variables): a thin adapter over exp4j.
package g.a.a.o.b;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import g.a.a.o.a.c_2;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.ValidationResult;

public final class d_2 {

    /** A number, or a name (group 1) that is not a function call. */
    private static final Pattern NAME = Pattern.compile("[\\d.]+(?:[eE][-+]?\\d+)?|([A-Za-z_]\\w*+)(?!\\s*\\()");

    private final Expression expression;

    private d_2(Expression expression) {
        this.expression = expression;
    }

    /**
     * Parses the expression, its names taken as variables; null or blank text throws c_2, anything it
     * cannot parse throws d_2.
     */
    public static d_2 a(String expression) throws c_2, g.a.a.o.a.d_2 {
        if (expression == null || expression.trim().isEmpty()) {
            throw new c_2("empty expression");
        }
        Set<String> names = new HashSet<>();
        for (Matcher m = NAME.matcher(expression); m.find(); ) {
            if (m.group(1) != null) {
                names.add(m.group(1));
            }
        }
        Expression parsed;
        try {
            parsed = new ExpressionBuilder(expression).variables(names).build();
        } catch (IllegalArgumentException e) {
            throw new g.a.a.o.a.d_2("cannot parse '" + expression + "': " + e.getMessage());
        }
        ValidationResult result = parsed.validate(false);
        if (!result.isValid()) {
            throw new g.a.a.o.a.d_2("cannot parse '" + expression + "': " + result.getErrors());
        }
        return new d_2(parsed);
    }

    /**
     * Value of the expression with the given variables; a variable without a value, or any other
     * evaluation failure, throws c_2.
     */
    public double evaluate(Map<String, Double> vars) throws c_2 {
        try {
            return expression.setVariables(vars).evaluate();
        } catch (RuntimeException e) {
            throw new c_2(e.toString());
        }
    }
}
