/*
 * Describes one column of a text report: its header, width, optional format and header format, and
 * an optional DerivedFieldProducer. Lombok generates fluent accessors that return the TextCol, so
 * calls such as header() or derivedFieldProducer(producer) can be chained. ListBuilder collects
 * columns in insertion order, and headers() reads their titles back in that same order.
 */
package com.melvetia.reportframework;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true, fluent = true)
public class TextCol {
    private String header;
    private int width;
    private String format;
    private String headerFormat;
    private DerivedFieldProducer derivedFieldProducer;

    public TextCol(String header, int width, String format) {
        this.header = header;
        this.width = width;
        this.format = format;
    }

    /**
     * Leaves format null, so the column has no format unless one is set later.
     */
    public TextCol(String header, int width) {
        this(header, width, null);
    }

    @EqualsAndHashCode
    @ToString
    public static class ListBuilder {
        @Getter
        @Setter
        @Accessors(chain = true, fluent = true)
        private List<TextCol> cols = new ArrayList<>();

        public ListBuilder add(String header, int width) {
            cols.add(new TextCol(header, width));
            return this;
        }

        public ListBuilder add(String header, int width, DerivedFieldProducer producer) {
            // The fluent setter returns the new TextCol, so the column can be built and added in
            // one expression.
            cols.add(new TextCol(header, width).derivedFieldProducer(producer));
            return this;
        }

        public ListBuilder add(String header, int width, String format) {
            cols.add(new TextCol(header, width, format));
            return this;
        }

        /**
         * Builds a new list on each call, in the order the columns were added. It is empty when no
         * columns exist.
         */
        public List<String> headers() {
            List<String> headers = new ArrayList<String>();
            for (TextCol col : cols) {
                headers.add(col.header());
            }
            return headers;
        }
    }

}
