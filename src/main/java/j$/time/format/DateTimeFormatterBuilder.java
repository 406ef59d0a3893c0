/*
 * Collects printer-parser steps into a list and turns them into a DateTimeFormatter. Every append
 * goes through appendInternal into the list of the builder named by active. That is either this
 * builder or a nested optional one opened by optionalStart, and optionalEnd wraps a nested list
 * into one composite step of its parent. valueParserIndex remembers the last variable-width value
 * step so that a fixed-width value appended right after it can adjust it; any other append clears
 * it. toFormatter closes open optional sections first.
 */
package j$.time.format;

import j$.time.temporal.ChronoField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Builder to create date-time formatters.
 */
public final class DateTimeFormatterBuilder {

    public static final a_2 f = new a_2(0);

    /**
     * The builder that currently receives appended printer/parsers.
     */
    public DateTimeFormatterBuilder active = this;
    /**
     * The list of printer/parsers to append to.
     */
    public final List<f_2> printerParsers = new ArrayList<>();
    /**
     * The index of the last variable width value parser.
     */
    public int valueParserIndex = -1;
    /**
     * The parent builder.
     */
    public final DateTimeFormatterBuilder parent;
    /**
     * Whether this builder produces an optional formatter.
     */
    public final boolean optional;

    static {
        // Pattern letters mapped to fields
        HashMap fieldMap = new HashMap<>();
        fieldMap.put('G', ChronoField.ERA);
        fieldMap.put('y', ChronoField.YEAR_OF_ERA);
        fieldMap.put('u', ChronoField.YEAR);
        fieldMap.put('Q', j$.time.temporal.j_2.a);
        fieldMap.put('q', j$.time.temporal.j_2.a);
        fieldMap.put('M', ChronoField.MONTH_OF_YEAR);
        fieldMap.put('L', ChronoField.MONTH_OF_YEAR);
        fieldMap.put('D', ChronoField.DAY_OF_YEAR);
        fieldMap.put('d', ChronoField.DAY_OF_MONTH);
        fieldMap.put('F', ChronoField.ALIGNED_DAY_OF_WEEK_IN_MONTH);
        fieldMap.put('E', ChronoField.DAY_OF_WEEK);
        fieldMap.put('c', ChronoField.DAY_OF_WEEK);
        fieldMap.put('e', ChronoField.DAY_OF_WEEK);
        fieldMap.put('a', ChronoField.AMPM_OF_DAY);
        fieldMap.put('H', ChronoField.HOUR_OF_DAY);
        fieldMap.put('k', ChronoField.CLOCK_HOUR_OF_DAY);
        fieldMap.put('K', ChronoField.HOUR_OF_AMPM);
        fieldMap.put('h', ChronoField.CLOCK_HOUR_OF_AMPM);
        fieldMap.put('m', ChronoField.MINUTE_OF_HOUR);
        fieldMap.put('s', ChronoField.SECOND_OF_MINUTE);
        fieldMap.put('S', ChronoField.NANO_OF_SECOND);
        fieldMap.put('A', ChronoField.MILLI_OF_DAY);
        fieldMap.put('n', ChronoField.NANO_OF_SECOND);
        fieldMap.put('N', ChronoField.NANO_OF_DAY);
        fieldMap.put('g', j$.time.temporal.l_2.a);
    }

    /**
     * Creates a new instance of the builder.
     */
    public DateTimeFormatterBuilder() {
        this.parent = null;
        this.optional = false;
    }

    /**
     * Creates a new optional builder nested in the given parent.
     */
    public DateTimeFormatterBuilder(DateTimeFormatterBuilder parent) {
        this.parent = parent;
        this.optional = true;
    }

    public final void appendValue(j$.time.temporal.q_2 field, int width) {
        Objects.requireNonNull(field, "field");
        // The width must be 1 to 19. The fixed-width step uses it as both minimum and maximum,
        // with NOT_NEGATIVE signs.
        if (width < 1 || width > 19) {
            throw new IllegalArgumentException("The width must be from 1 to 19 inclusive but was " + width);
        }
        j$.time.format.i_2 pp = new j$.time.format.i_2(field, width, width, SignStyle.NOT_NEGATIVE);
        appendValue(pp);
    }

    public final void appendValue(j$.time.temporal.q_2 field, int minWidth, int maxWidth, SignStyle signStyle) {
        // A fixed width with NOT_NEGATIVE signs takes the simpler overload, which does its own
        // range check.
        if (minWidth == maxWidth && signStyle == SignStyle.NOT_NEGATIVE) {
            appendValue(field, maxWidth);
            return;
        }
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(signStyle, "signStyle");
        if (minWidth < 1 || minWidth > 19) {
            throw new IllegalArgumentException("The minimum width must be from 1 to 19 inclusive but was " + minWidth);
        }
        if (maxWidth < 1 || maxWidth > 19) {
            throw new IllegalArgumentException("The maximum width must be from 1 to 19 inclusive but was " + maxWidth);
        }
        // Example: minWidth 3 and maxWidth 2 pass both range checks but fail here with "2 < 3".
        if (maxWidth < minWidth) {
            throw new IllegalArgumentException("The maximum width must exceed or equal the minimum width but " +
                    maxWidth + " < " + minWidth);
        }
        j$.time.format.i_2 pp = new j$.time.format.i_2(field, minWidth, maxWidth, signStyle);
        appendValue(pp);
    }

    public final void appendValue(j$.time.format.i_2 pp) {
        DateTimeFormatterBuilder active = this.active;
        int pos = active.valueParserIndex;
        // Example: appendValue(field A, 1, 10, NOT_NEGATIVE) stores index 0. Then
        // appendValue(field B, 2) finds pos 0, and because its widths match and its signs are
        // NOT_NEGATIVE, it replaces entry 0 with activePP.b(2), appends pp.a() at index 1 and sets
        // the index back to 0.
        if (pos >= 0) {
            final j$.time.format.i_2 activePP = (i_2) active.printerParsers.get(pos);
            int minWidth = pp.b;
            int maxWidth = pp.c;
            final i_2 newPP;
            if (minWidth == maxWidth && pp.d == SignStyle.NOT_NEGATIVE) {
                newPP = activePP.b(maxWidth);
                appendInternal(pp.a());
                // appendInternal cleared the index, so it is restored to pos. Further fixed-width
                // values then keep adjusting the same earlier step.
                active.valueParserIndex = pos;
            } else {
                newPP = activePP.a();
                // A variable-width value becomes the new tracked step instead.
                active.valueParserIndex = appendInternal(pp);
            }
            // save the new value parser
            active.printerParsers.set(pos, newPP);
        } else {
            // no active value parser, just append
            active.valueParserIndex = appendInternal(pp);
        }
    }

    /**
     * Appends the text of a field, looked up in the given map of values to text.
     *
     * @param field  the field to append, not null
     * @param textMap  the map from field values to text
     */
    public final void appendText(ChronoField field, Map textMap) {
        Objects.requireNonNull(field, "field");
        // Copying into a LinkedHashMap keeps the caller's iteration order, and later changes to
        // textMap do not reach the step.
        Map<Long, String> copy = new LinkedHashMap<>(textMap);
        Map map = Collections.singletonMap(v_2.FULL, copy);
        final r_2 pp = new r_2(map);

        j$.time.format.b_2 pp2 = new b_2(pp);
        appendInternal(new m_2(field, v_2.FULL, pp2));
    }

    public final void appendLiteral(char literal) {
        appendInternal(new d_2(literal));
    }

    public final void appendLiteral(String literal) {
        if (literal.isEmpty()) {
            return;
        }
        // An empty literal adds nothing; a single character uses the char step, and longer text
        // uses the string step.
        if (literal.length() == 1) {
            appendInternal(new d_2(literal.charAt(0)));
        } else {
            appendInternal(new l_2(literal));
        }
    }

    public final void append(DateTimeFormatter formatter) {
        e_2 pp = formatter.a;
        // When the formatter's top step is flagged optional, it is rebuilt from pp.a with the flag
        // false before it is appended.
        if (pp.b) {
            pp = new j$.time.format.e_2(pp.a, false);
        }
        appendInternal(pp);
    }

    public final void optionalStart() {
        DateTimeFormatterBuilder active = this.active;
        // Clearing the index stops a value inside the section from adjusting a value step outside
        // it.
        active.valueParserIndex = -1;
        // The nested builder has optional set and the current active builder as its parent.
        this.active = new DateTimeFormatterBuilder(active);
    }

    public final void optionalEnd() {
        if (active.parent == null) {
            throw new IllegalStateException("Cannot call optionalEnd() as there was no previous call to optionalStart()");
        }
        // An empty section is dropped. Otherwise its steps become one composite, created before
        // active moves up so that appendInternal adds it to the parent.
        if (active.printerParsers.size() > 0) {
            e_2 cpp = new e_2(active.printerParsers, active.optional);
            active = active.parent;
            appendInternal(cpp);
        } else {
            active = active.parent;
        }
    }

    public final int appendInternal(f_2 pp) {
        Objects.requireNonNull(pp, "pp");
        // Adds the step to the active builder, which is not always this one, and returns the new
        // step's index in that builder's list.
        active.printerParsers.add(pp);
        active.valueParserIndex = -1;
        return active.printerParsers.size() - 1;
    }

    public final DateTimeFormatter toFormatter(t_2 resolverStyle, j$.time.chrono.m_2 chrono) {
        // Uses the default locale at the time of the call.
        return toFormatter(Locale.getDefault(), resolverStyle, chrono);
    }

    public final DateTimeFormatter toFormatter(Locale locale, t_2 resolverStyle, j$.time.chrono.m_2 chrono) {
        Objects.requireNonNull(locale, "locale");
        // Each open optional section is closed, innermost first, so that every step ends up in
        // this builder's list.
        while (active.parent != null) {
            optionalEnd();
        }
        e_2 pp = new e_2(printerParsers, false);
        Object isoLocalDate = DateTimeFormatter.ISO_LOCAL_DATE;
        s_2 decimalStyle = s_2.a;
        return new DateTimeFormatter(pp, locale, resolverStyle, chrono);
    }
}
