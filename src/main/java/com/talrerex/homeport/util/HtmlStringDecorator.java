/*
 * Rewrites ordered lists, unordered lists and tables in an HTML string into paragraphs, divs, line
 * breaks and numbered or dashed plain text. decorate keeps the working string in a field and runs
 * the list pass before the table pass, each pass changing that field in place. Two threads calling
 * one shared instance would overwrite each other's input.
 */
package com.talrerex.homeport.util;

public class HtmlStringDecorator {
    private String htmlString;

    public String decorate(String ahtmlString) {
        htmlString = ahtmlString;
        decorateLists();
        decorateTables();
        return htmlString;
    }

    private void decorateTables() {
        // Each pass takes the first <table> up to the first </table>, flattens that span and
        // substitutes it back. The loop ends once no <table> tag remains. Rows end in <br />,
        // cells are padded with spaces, and <thead> becomes bold.
        while (htmlString.contains("<table>")) {
            int sPos = htmlString.indexOf("<table>");
            int ePos = htmlString.indexOf("</table>");
            String tabHtml = htmlString.substring(sPos, ePos) + "</table>";
            String delimeter=" ";
            tabHtml = tabHtml.replaceAll("<table>", "<div>");
            tabHtml = tabHtml.replaceAll("</table>", "</div>");
            tabHtml = tabHtml.replaceAll("</tr>", "<br />");
            tabHtml = tabHtml.replaceAll("<tr>", "");
            tabHtml = tabHtml.replaceAll("<td>", " ");
            tabHtml = tabHtml.replaceAll("</td>", " ");
            // The first header cell gets no leading delimiter and each later <th> becomes one
            // space, so <th>A</th><th>B</th> turns into A B.
            tabHtml = tabHtml.replaceFirst("<th>", "");
            tabHtml = tabHtml.replaceAll("<th>", delimeter);
            tabHtml = tabHtml.replaceAll("</th>", "");
            tabHtml = tabHtml.replace("<thead>", "<b>");
            tabHtml = tabHtml.replace("</thead>", "</b>");
            htmlString = htmlString.replace(htmlString.substring(sPos, ePos) + "</table>", tabHtml);
        }
    }

    private void decorateLists() {
        // Each ordered list is numbered from 1, so <ol><li>x</li><li>y</li></ol> becomes <p> 1.
        // x<br /> 2. y<br /></p>.
        while (htmlString.contains("<ol>")) {
            int sPos = htmlString.indexOf("<ol>");
            int ePos = htmlString.indexOf("</ol>");
            String olHtml = htmlString.substring(sPos, ePos) + "</ol>";
            olHtml = olHtml.replaceAll("<ol>", "<p>");
            olHtml = olHtml.replaceAll("</ol>", "</p>");
            olHtml = olHtml.replaceAll("</li>", "<br />");
            int i = 1;
            while (olHtml.contains("<li>")) {
                olHtml = olHtml.replaceFirst("<li>", " " + i++ + ". ");
            }
            htmlString = htmlString.replace(htmlString.substring(sPos, ePos) + "</ol>", olHtml);
        }
        // Unordered lists are rewritten across the whole string in one pass. Any <li> still
        // present, including one outside a <ul>, becomes a dash item.
        while (htmlString.contains("<ul>")) {
            htmlString = htmlString.replaceAll("<ul>", "<p>");
            htmlString = htmlString.replaceAll("</ul>", "</p>");
            htmlString = htmlString.replaceAll("<li>", " - ");
            htmlString = htmlString.replaceAll("</li>", "<br />");
        }
    }

}
