/*
 * Carries out one named action on a document. It first works out the acting widget and the
 * document from the source. Then it either drives a clip (play, stop or goto, with an optional
 * frame argument), moves or follows focus, or sets a document property. For clip actions the
 * target comes either from "this" or from a lookup in the document, and any frame argument is
 * applied before the playing flag changes. Action names that match no branch are ignored, and the
 * method still returns true.
 */
package app.media;

public final class ActionExecutor implements ActionHandler {
    /**
     * A Widget source supplies its owner document, and a DocumentView source makes its root node
     * the current widget. Any other source throws ActionException. Every path that does not throw
     * returns true.
     */
    public final boolean handle(String controlName, String clipId, String action, String[] params, Object source) throws ActionException {
        DocumentView doc;
        Widget current;

        if (source instanceof Widget) {
            current = (Widget) source;
            doc = current.owner;
        } else if (source instanceof DocumentView) {
            doc = (DocumentView) source;
            current = doc.rootNode;
        } else {
            throw new ActionException("Objecto origen no válido: " + source);
        }

        if ("play".equals(action) || "stop".equals(action) || "goto".equals(action)) {
            if (clipId == null) {
                throw new ActionException("Referencia a clip no especificada");
            }

            Clip clipNode = null;

            // "this" names the current widget itself, which must be a Clip; with a DocumentView
            // source that widget is the root node.
            if ("this".equals(clipId)) {
                if (current instanceof Clip) {
                    clipNode = (Clip) current;
                } else {
                    throw new ActionException("Referencia this a clip no válida (" + current + ")");
                }
            } else {
                // A lookup that finds nothing, or finds a widget that is not a Clip, throws
                // ActionException with both the id and the node found.
                Widget node = doc.findNode(clipId);

                if (node instanceof Clip) {
                    clipNode = (Clip) node;
                } else {
                    throw new ActionException("Referencia a clip no válida: " + clipId + " (" + node + ")");
                }
            }

            // A clip without key frames cannot play, stop or jump, so all three actions reject it
            // before any parameter is read.
            if (clipNode.keyFrameCount == 0) {
                throw new ActionException("La acción " + action + " no es aplicable al clip " + clipId);
            }
            // params must be non-null. An empty array leaves the frame where it is, and only the
            // playing flag is updated below.
            if (params.length > 0) {
                int frameIndex = 0;
                String frameStr = params[0];
                char sign = frameStr.charAt(0);
                boolean numParam = false;

                // A numeric parameter is an absolute frame index or, with a sign, an offset from the current frame;
                // anything else is a frame label.
                if (StringUtil.isNumeric(frameStr) || ((sign == '+' || sign == '-') && StringUtil.isNumeric(frameStr.substring(1)))) {
                    numParam = true;

                    int signToUse = 0;

                    if (sign == '+') {
                        signToUse = 1;
                        frameStr = frameStr.substring(1);
                    } else if (sign == '-') {
                        signToUse = -1;
                        frameStr = frameStr.substring(1);
                    } else if (sign < '0' && sign > '9') {
                        return true;
                    }

                    int num = Integer.parseInt(frameStr);

                    if (signToUse != 0) {
                        // The sign has already been stripped, so with currentFrame 4, "+3" gives 4
                        // + 3 = 7 and "-2" gives 4 - 2 = 2.
                        frameIndex = clipNode.currentFrame + num * signToUse;
                    } else {
                        frameIndex = num;
                    }

                    // Valid indices run from 0 to keyFrameCount - 1. An absolute index outside
                    // that range throws. An out-of-range offset is quietly ignored: the method
                    // returns before moving the frame and before play or stop takes effect.
                    if (frameIndex < 0 || frameIndex > clipNode.keyFrameCount - 1) {
                        if (signToUse == 0) {
                            throw new ActionException("Índice de fotograma no válido " + frameIndex + " (" + params[0] + ")");
                        }

                        return true;
                    }
                } else {
                    // A label jump happens at once; only numeric targets wait for the range check
                    // and the gotoFrame call below.
                    clipNode.gotoLabel(frameStr);
                }

                if (numParam) {
                    clipNode.gotoFrame(frameIndex);
                }
            }

            // goto leaves the playing flag as it was; only play and stop change it.
            if ("play".equals(action)) {
                clipNode.playing = true;
            } else if ("stop".equals(action)) {
                clipNode.playing = false;
            }
        } else if ("prevfocus".equals(action)) {
            doc.focusPrevious();
        } else if ("nextfocus".equals(action)) {
            doc.focusNext();
        } else if ("gotofocus".equals(action)) {
            // gotofocus without a parameter does nothing.
            if (params.length > 0) {
                doc.focusNode(params[0]);
            }
        } else if ("linkfocus".equals(action)) {
            doc.followFocusedLink();
        } else if ("setvar".equals(action) && params.length > 1) {
            doc.setProperty(params[0], params[1].replace('|', ';').replace('\u00ac', ','));
        }

        return true;
    }
}
