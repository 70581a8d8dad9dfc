/*
 * Holds a candidate text together with a score, label and description.
 */
package app.media;

final class Candidate {
    int score = 0;
    String text;
    String label;
    String description;

    Candidate(StyleParser l, String s) {
        text = s;
    }
}
