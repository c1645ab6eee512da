/*
 * Plain record of one stroke edit: its action, stroke id, and color and thickness pairs for undo
 * and redo.
 */
package kr.dravevel.neonote.renderer.structure;

public class NEditData {
    public EditAction action;
    public long storkeId;
    public int undoColor;
    public int redoColor;
    public int undoThickness;
    public int redoThickness;

    public enum EditAction {
        PAINT, DEL, CHANGE_COLOR, CHANGE_THICKNESS, CHANGE_COLOR_THICKNESS,
    }

}
