// Stand-in for the Mapbox Maps SDK class Expression (no drawing; state kept in memory).
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Objects;

/**
 * A style expression: an operator and its arguments, or a literal value. Filters are evaluated
 * against a feature's properties by {@link #evaluate(JsonObject, double)}.
 */
public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(boolean value) {
        return new Expression("literal", value);
    }

    public static Expression literal(Number value) {
        return new Expression("literal", value);
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    public static Expression gt(Expression left, Expression right) {
        return new Expression(">", left, right);
    }

    public static Expression lt(Expression left, Expression right) {
        return new Expression("<", left, right);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", (Object[]) input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression toColor(Expression input) {
        return new Expression("to-color", input);
    }

    /** The value of input is compared with each stop's value; the output of the last stop reached wins. */
    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("step", input, defaultOutput, stops);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    /** Evaluates this expression for a feature with these properties at this zoom. */
    public Object evaluate(JsonObject properties, double zoom) {
        // The SDK's Expression has no evaluate method, because the map's renderer evaluates
        // expressions natively; the results below imitate the style spec.
        switch (operator) {
            case "literal":
                return arguments[0];
            case "get": {
                JsonElement value = properties == null ? null : properties.get((String) arguments[0]);
                if (value == null || !value.isJsonPrimitive()) {
                    return value == null || value.isJsonNull() ? null : value.toString();
                }
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isNumber()) {
                    return primitive.getAsDouble();
                }
                return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
            }
            case "zoom":
                return zoom;
            case "==":
                return Objects.equals(normalize(arg(0, properties, zoom)), normalize(arg(1, properties, zoom)));
            case ">":
            case "<": {
                int comparison = compare(arg(0, properties, zoom), arg(1, properties, zoom));
                // Operands of mixed or non-comparable types give false here, where the style spec
                // makes the expression an error.
                return comparison != Integer.MIN_VALUE && (operator.equals(">") ? comparison > 0 : comparison < 0);
            }
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(arg(i, properties, zoom))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 0; i < arguments.length; i++) {
                    if (Boolean.TRUE.equals(arg(i, properties, zoom))) {
                        return true;
                    }
                }
                return false;
            case "to-number": {
                Object value = arg(0, properties, zoom);
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1.0 : 0.0;
                }
                try {
                    return value == null ? 0.0 : Double.parseDouble(value.toString());
                } catch (NumberFormatException e) {
                    // An unparsable string gives 0 here, where the style spec's to-number fails
                    // with an error.
                    return 0.0;
                }
            }
            case "to-string": {
                Object value = arg(0, properties, zoom);
                // Numbers read by get arrive as Double, so a property of 3 gives "3.0" here, where
                // the style spec writes "3".
                return value == null ? "" : value.toString();
            }
            case "to-color":
                // The value passes through unchanged here, where the style spec converts it to a
                // colour and fails on an invalid one.
                return arg(0, properties, zoom);
            case "step": {
                double input = ((Number) arg(0, properties, zoom)).doubleValue();
                Object output = arg(1, properties, zoom);
                for (Stop stop : (Stop[]) arguments[2]) {
                    if (input >= ((Number) stop.input).doubleValue()) {
                        output = stop.output instanceof Expression ? ((Expression) stop.output).evaluate(properties, zoom) : stop.output;
                    }
                }
                return output;
            }
            default:
                throw new IllegalStateException("unknown operator " + operator);
        }
    }

    private Object arg(int index, JsonObject properties, double zoom) {
        return ((Expression) arguments[index]).evaluate(properties, zoom);
    }

    private static Object normalize(Object value) {
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return Integer.MIN_VALUE;
    }

    /** One step of {@link #step}: from this input value on, this output. */
    public static class Stop {

        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
