// Stand-in for the expression library's g.a.a.o.b.d_2 (static a(String) parses an expression).
// Arithmetic over numbers and variables: + - * / % ^, unary signs, parentheses and the functions
// min, max, abs, floor, ceil, round, sqrt, pow, log, exp.
package g.a.a.o.b;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import g.a.a.o.a.c_2;

public final class d_2 {

    private static final List<String> FUNCTIONS = Arrays.asList(
            "min", "max", "abs", "floor", "ceil", "round", "sqrt", "pow", "log", "exp");

    private final String expression;
    private Map<String, Double> vars;
    private int pos;

    private d_2(String expression) {
        this.expression = expression;
    }

    /**
     * Parses the expression; null or blank text throws c_2, anything it cannot parse throws d_2.
     */
    public static d_2 a(String expression) throws c_2, g.a.a.o.a.d_2 {
        if (expression == null || expression.trim().isEmpty()) {
            throw new c_2("empty expression");
        }
        d_2 parsed = new d_2(expression);
        parsed.run(null);
        return parsed;
    }

    /**
     * Value of the expression with the given variables; a variable without a value throws c_2.
     */
    public double evaluate(Map<String, Double> vars) throws c_2 {
        try {
            return run(vars);
        } catch (g.a.a.o.a.d_2 e) {
            throw new c_2(e.getMessage());
        }
    }

    private double run(Map<String, Double> vars) throws c_2, g.a.a.o.a.d_2 {
        this.vars = vars;
        this.pos = 0;
        double value = sum();
        skipSpaces();
        if (pos < expression.length()) {
            throw error();
        }
        return value;
    }

    private g.a.a.o.a.d_2 error() {
        return new g.a.a.o.a.d_2("cannot parse '" + expression + "' at " + pos);
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < expression.length() && expression.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private double sum() throws c_2, g.a.a.o.a.d_2 {
        double value = product();
        while (true) {
            if (take('+')) {
                value += product();
            } else if (take('-')) {
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() throws c_2, g.a.a.o.a.d_2 {
        double value = unary();
        while (true) {
            if (take('*')) {
                value *= unary();
            } else if (take('/')) {
                value /= unary();
            } else if (take('%')) {
                value %= unary();
            } else {
                return value;
            }
        }
    }

    private double unary() throws c_2, g.a.a.o.a.d_2 {
        if (take('-')) {
            return -unary();
        }
        if (take('+')) {
            return unary();
        }
        double base = primary();
        if (take('^')) {
            return Math.pow(base, unary());
        }
        return base;
    }

    private double primary() throws c_2, g.a.a.o.a.d_2 {
        skipSpaces();
        if (take('(')) {
            double value = sum();
            if (!take(')')) {
                throw error();
            }
            return value;
        }
        int start = pos;
        if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
                pos++;
            }
            try {
                return Double.parseDouble(expression.substring(start, pos));
            } catch (NumberFormatException e) {
                throw error();
            }
        }
        if (pos < expression.length() && (Character.isLetter(expression.charAt(pos)) || expression.charAt(pos) == '_')) {
            while (pos < expression.length() && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_')) {
                pos++;
            }
            String name = expression.substring(start, pos);
            if (take('(')) {
                return function(name);
            }
            if (vars == null) {
                return 0;
            }
            Double value = vars.get(name);
            if (value == null) {
                throw new c_2("no value for '" + name + "'");
            }
            return value;
        }
        throw error();
    }

    private double function(String name) throws c_2, g.a.a.o.a.d_2 {
        if (!FUNCTIONS.contains(name)) {
            throw error();
        }
        double first = sum();
        double second = 0;
        boolean two = take(',');
        if (two) {
            second = sum();
        }
        if (!take(')')) {
            throw error();
        }
        boolean needsTwo = name.equals("min") || name.equals("max") || name.equals("pow");
        if (two != needsTwo) {
            throw error();
        }
        switch (name) {
            case "min":
                return Math.min(first, second);
            case "max":
                return Math.max(first, second);
            case "pow":
                return Math.pow(first, second);
            case "abs":
                return Math.abs(first);
            case "floor":
                return Math.floor(first);
            case "ceil":
                return Math.ceil(first);
            case "round":
                return Math.round(first);
            case "sqrt":
                return Math.sqrt(first);
            case "log":
                return Math.log(first);
            default:
                return Math.exp(first);
        }
    }
}
