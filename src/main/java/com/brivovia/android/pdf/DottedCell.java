/*
 * Draws dotted borders around a table cell as a cell event, on the sides chosen by a bit mask of
 * PdfPCell side flags. The mask is fixed at construction. On each layout the chosen sides become
 * one path on the table's line canvas, drawn with a round-capped, zero-length dash pattern.
 */
package com.brivovia.android.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;

public class DottedCell implements PdfPCellEvent {

    /**
     * Zero selects no sides, so cellLayout then strokes an empty path.
     */
    private int border = 0;

    /**
     * Constructs a dotted border event.
     *
     * @param border a bit wise combination of border sides
     */
    public DottedCell(int border) {
        this.border = border;
    }


    @Override
    public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
        PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
        cb.saveState();

        // Dash pattern: 0 points on, 4 points off, starting at phase 2
        cb.setLineDash(0, 4f, 2f);
        // Round caps turn each zero-length dash into a dot; with the default butt cap the
        // zero-length dashes would draw nothing.
        cb.setLineCap(PdfContentByte.LINE_CAP_ROUND);

        if ((border & PdfPCell.TOP) == PdfPCell.TOP) {
            cb.moveTo(position.getRight(), position.getTop());
            cb.lineTo(position.getLeft(), position.getTop());
        }
        if ((border & PdfPCell.BOTTOM) == PdfPCell.BOTTOM) {
            cb.moveTo(position.getRight(), position.getBottom());
            cb.lineTo(position.getLeft(), position.getBottom());
        }
        if ((border & PdfPCell.RIGHT) == PdfPCell.RIGHT) {
            cb.moveTo(position.getRight(), position.getTop());
            cb.lineTo(position.getRight(), position.getBottom());
        }
        if ((border & PdfPCell.LEFT) == PdfPCell.LEFT) {
            cb.moveTo(position.getLeft(), position.getTop());
            cb.lineTo(position.getLeft(), position.getBottom());
        }
        cb.stroke();
        cb.restoreState();
    }
}
