/*
 * Renders a one-page A4 loan letter on an Android PdfDocument canvas, writes it to the public
 * Downloads folder and then offers to open it. The twelve-argument generateAndSavePdf fills blank
 * inputs with defaults or stored preferences and normalises units and currency text. It then draws
 * the header, recipient block, parameter table, terms, stamp and footer from top to bottom by
 * moving a single currentY cursor down the page. The finished document goes to savePdfToStorage,
 * which picks a MediaStore or direct-file route by API level and, after a successful write, passes
 * the resulting URI to openPdfIntent. The docType string switches the wording, badge, colours and
 * file name between two variants.
 */
package com.example.zoya;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SanctionPdfGenerator {

    /**
     * Defaults the document type to the sanction variant, so this gives the same output as any
     * docType that lacks ACCEPTANCE.
     */
    public static void generateAndSavePdf(Context context, String appId, String userName, String userMobile, 
                                         String amount, String purpose, String interestRate, 
                                         String tenure, String monthlyEmi, String totalPayable, String dateStr) {
        generateAndSavePdf(context, appId, userName, userMobile, amount, purpose, interestRate, tenure, monthlyEmi, totalPayable, dateStr, "SANCTION LETTER");
    }

    public static void generateAndSavePdf(Context context, String appId, String userName, String userMobile, 
                                         String amount, String purpose, String interestRate, 
                                         String tenure, String monthlyEmi, String totalPayable, String dateStr, String docType) {
        // Returns without drawing or saving anything when there is no context, since preferences,
        // resources, storage and toasts all need it.
        if (context == null) return;

        // The match ignores case and works on substrings, so "Loan acceptance form" selects the
        // agreement layout, while null, empty or any other text falls back to the sanction letter.
        boolean isAcceptanceAgreement = !TextUtils.isEmpty(docType) && docType.toUpperCase().contains("ACCEPTANCE");

        // Cleanup parameters fallback
        if (TextUtils.isEmpty(userName) || "aarav".equalsIgnoreCase(userName)) {
            // A blank name, or one equal to the built-in default, is replaced by the stored user
            // name when one exists; otherwise the default is kept.
            String savedName = AppPreferences.getUserName(context);
            userName = !TextUtils.isEmpty(savedName) ? savedName : "aarav";
        }
        if (TextUtils.isEmpty(userMobile)) {
            String savedPhone = AppPreferences.getUserPhone(context);
            userMobile = !TextUtils.isEmpty(savedPhone) ? savedPhone : "+91555000000";
        }
        // This runs after the fallback, so userMobile is non-null here. A bare number such as
        // 9876543210 becomes +919876543210, while a number that already starts with + is left
        // unchanged.
        if (!userMobile.startsWith("+")) {
            userMobile = "+91" + userMobile;
        }
        if (TextUtils.isEmpty(appId)) appId = "LN20267048";
        if (TextUtils.isEmpty(amount)) amount = "50000.00";
        // The rupee sign is stripped because the table adds its own "Rs. " prefix; an input of
        // "₹50,000" becomes "50,000" and prints as Rs. 50,000.
        amount = amount.replace("₹", "").trim();
        if (TextUtils.isEmpty(purpose)) purpose = "Personal Requirement";
        if (TextUtils.isEmpty(interestRate)) interestRate = "10.5% p.a.";
        // Suffixes are added only when missing, so "12" becomes "12 p.a." and a tenure of "6"
        // becomes "6 Months". The tenure check is on lowercase text, so "6 months" is kept as it
        // is.
        if (!interestRate.contains("p.a.")) interestRate += " p.a.";
        if (TextUtils.isEmpty(tenure)) tenure = "12 Months";
        if (!tenure.toLowerCase().contains("month")) tenure += " Months";
        if (TextUtils.isEmpty(monthlyEmi)) monthlyEmi = "4708.33";
        monthlyEmi = monthlyEmi.replace("₹", "").trim();
        if (TextUtils.isEmpty(totalPayable)) totalPayable = "56500.00";
        totalPayable = totalPayable.replace("₹", "").trim();
        if (TextUtils.isEmpty(dateStr)) {
            // Uses the device locale for digits but a fixed year-month-day pattern.
            dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        }

        // Standard A4 dimensions: 595x842 points at 72 DPI
        int pageWidth = 595;
        int pageHeight = 842;

        PdfDocument pdfDocument = new PdfDocument();
        // Creates a single page numbered 1; all drawing goes to this page's canvas until
        // finishPage below.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        // This one paint is reused for every text run, so each block sets its own colour, size and
        // weight before drawing rather than relying on the previous block's settings.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // White background
        canvas.drawColor(Color.WHITE);

        float margin = 36f;
        // currentY is the cursor that moves down after each block. The layout is fixed, so long
        // text is not wrapped and nothing moves to a second page.
        float currentY = 36f;

        // Header banner & title (Color: #0B439A)
        float headerHeight = 70f;
        RectF headerRect = new RectF(margin, currentY, pageWidth - margin, currentY + headerHeight);
        paint.setColor(Color.parseColor("#0B439A"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(headerRect, 10f, 10f, paint);

        // Draw Title white text
        paint.setColor(Color.WHITE);
        paint.setTextSize(20f);
        paint.setFakeBoldText(true);
        canvas.drawText("NORTHWIND LENDING", margin + 18f, currentY + 32f, paint);

        paint.setColor(Color.parseColor("#FBBF24")); // Yellow
        paint.setTextSize(8.5f);
        paint.setFakeBoldText(true);
        canvas.drawText("AAPKE SAPNO KA SAATHI  |  100% SECURE MICROFINANCE", margin + 18f, currentY + 48f, paint);

        // Draw document type badge white box
        String docBadgeText = isAcceptanceAgreement ? "ACCEPTANCE AGREEMENT" : "SANCTION LETTER";
        // The agreement badge is wider to fit its longer label. For the sanction letter the box
        // starts at x = 595 - 36 - 120 - 14 = 425, and badgeY = 36 + (70 - 28) / 2 = 57 centres it
        // vertically in the header.
        float badgeWidth = isAcceptanceAgreement ? 145f : 120f;
        float badgeHeight = 28f;
        float badgeX = pageWidth - margin - badgeWidth - 14f;
        float badgeY = currentY + (headerHeight - badgeHeight) / 2f;
        RectF badgeRect = new RectF(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(badgeRect, 6f, 6f, paint);

        paint.setColor(isAcceptanceAgreement ? Color.parseColor("#1D4ED8") : Color.parseColor("#15803D")); // Blue or Green for acceptance / sanction
        paint.setTextSize(8.5f);
        paint.setFakeBoldText(true);
        canvas.drawText(docBadgeText, badgeX + 8f, badgeY + 18f, paint);

        // Moves past the header and a gap, so the reference line's baseline is at 36 + 70 + 28 =
        // 134.
        currentY += headerHeight + 28f;

        // Info block: Ref No, Date, Recipient
        paint.setColor(Color.parseColor("#111827")); // Dark Gray
        paint.setTextSize(11f);
        paint.setFakeBoldText(true);
        canvas.drawText("Ref No: " + appId, margin, currentY, paint);

        paint.setColor(Color.parseColor("#6B7280")); // Gray
        paint.setFakeBoldText(false);
        String sanctionDateStr = "Date: " + dateStr;
        // Right-aligns the date by measuring it with the current size and weight. The measurement
        // must therefore come after the weight is switched to normal at size 11, or the text would
        // end at the wrong point.
        float dateWidth = paint.measureText(sanctionDateStr);
        canvas.drawText(sanctionDateStr, pageWidth - margin - dateWidth, currentY, paint);
        currentY += 26f;

        paint.setColor(Color.parseColor("#374151")); // Gray 700
        paint.setTextSize(10.5f);
        canvas.drawText("To,", margin, currentY, paint);
        currentY += 16f;

        paint.setColor(Color.parseColor("#0B439A")); // Blue color
        paint.setTextSize(12.5f);
        paint.setFakeBoldText(true);
        canvas.drawText(userName, margin, currentY, paint);
        currentY += 16f;

        paint.setColor(Color.parseColor("#374151"));
        paint.setTextSize(10f);
        paint.setFakeBoldText(false);
        canvas.drawText("Registered Mobile: " + userMobile, margin, currentY, paint);
        currentY += 20f;

        // Subject Heading label
        float boxHeight = 30f;
        RectF subjectRect = new RectF(margin, currentY, pageWidth - margin, currentY + boxHeight);
        paint.setColor(Color.parseColor("#F3F4F6")); // Gray 100
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(subjectRect, 6f, 6f, paint);

        paint.setColor(Color.parseColor("#111827"));
        paint.setTextSize(9.5f);
        paint.setFakeBoldText(true);
        String subjectLine = isAcceptanceAgreement ? 
                "Subject: Official Loan Repayment Agreement & Terms Acceptance for App ID: " + appId : 
                "Subject: Official Loan Sanction & Microfinance Credit Approval for App ID: " + appId;
        // The subject text sits on a baseline 19 points into the 30-point box.
        canvas.drawText(subjectLine, margin + 12f, currentY + 19f, paint);
        currentY += boxHeight + 24f;

        // Introduction paragraph
        paint.setFakeBoldText(false);
        paint.setTextSize(10.5f);
        canvas.drawText("Dear " + userName + ",", margin, currentY, paint);
        currentY += 18f;

        paint.setColor(Color.parseColor("#374151"));
        paint.setTextSize(9.5f);
        if (isAcceptanceAgreement) {
            canvas.drawText("This Loan Acceptance Agreement confirms your official acceptance of the loan terms, repayment schedule, and monthly", margin, currentY, paint);
            currentY += 14f;
            canvas.drawText("EMI commitment with Northwind Lending Private Limited. The agreed parameters are detailed below:", margin, currentY, paint);
        } else {
            canvas.drawText("We are pleased to inform you that your loan application with Northwind Lending Private Limited has been officially verified and", margin, currentY, paint);
            currentY += 14f;
            canvas.drawText("sanctioned. The approved financial parameters and repayment schedule are detailed below:", margin, currentY, paint);
        }
        currentY += 20f;

        // Sanction Table container
        float tableStartY = currentY;
        float rowHeight = 24f;
        float tableWidth = pageWidth - 2 * margin;
        float col1Width = 190f; // Parameter labels
        
        // Each row is a label and a value. rows.length sets the table height, so adding a row
        // pushes every later block down by 24 points.
        String[][] rows = {
            {"Sanctioned Amount", "Rs. " + amount},
            {"Loan Purpose", purpose},
            {"Annual Interest Rate", interestRate},
            {"Tenure", tenure},
            {"Monthly EMI", "Rs. " + monthlyEmi},
            {"Total Payable Amount", "Rs. " + totalPayable},
            {"Disbursal Mode", "Direct IMPS / NEFT Bank Transfer"}
        };

        // Separate paints keep the table's stroke style and fill colours apart from the text
        // paint.
        Paint outlinePaint = new Paint();
        outlinePaint.setColor(Color.parseColor("#E5E7EB"));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1f);

        Paint tableFillPaint = new Paint();
        tableFillPaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < rows.length; i++) {
            // Rows are placed by index rather than by currentY; for example, the row at index 3
            // spans tableStartY + 72 to tableStartY + 96.
            float currentRowY = tableStartY + (i * rowHeight);
            float rowBottom = currentRowY + rowHeight;

            // Alternate row striping
            if (i % 2 == 1) {
                tableFillPaint.setColor(Color.parseColor("#F9FAFB"));
                canvas.drawRect(margin, currentRowY, margin + tableWidth, rowBottom, tableFillPaint);
            }

            // Draw borders
            canvas.drawRect(margin, currentRowY, margin + tableWidth, rowBottom, outlinePaint);
            // The stripe fill is drawn before the outline so the border stays visible. The
            // vertical line at margin + 190 splits the label column from the value column.
            canvas.drawLine(margin + col1Width, currentRowY, margin + col1Width, rowBottom, outlinePaint);

            // Print parameter
            paint.setColor(Color.parseColor("#374151"));
            paint.setTextSize(9.5f);
            paint.setFakeBoldText(false);
            // Each text baseline sits 16 points below its row top, which leaves 8 points to the
            // row bottom.
            canvas.drawText(rows[i][0], margin + 12f, currentRowY + 16f, paint);

            // Print value
            paint.setColor(Color.parseColor("#0B439A")); // Blue
            paint.setTextSize(9.5f);
            paint.setFakeBoldText(true);
            canvas.drawText(rows[i][1], margin + col1Width + 12f, currentRowY + 16f, paint);
        }

        // With seven rows the cursor jumps 7 × 24 = 168 points past the table top, plus a 24-point
        // gap.
        currentY = tableStartY + (rows.length * rowHeight) + 24f;

        // Conditions and disclaimers
        paint.setColor(Color.parseColor("#111827"));
        paint.setTextSize(10.5f);
        paint.setFakeBoldText(true);
        canvas.drawText("Key Terms & Conditions:", margin, currentY, paint);
        currentY += 16f;

        paint.setColor(Color.parseColor("#4B5563"));
        paint.setTextSize(9f);
        paint.setFakeBoldText(false);
        canvas.drawText("1. EMI payments must be deposited on or before the due date each month.", margin, currentY, paint);
        currentY += 14f;
        canvas.drawText("2. All disbursals are executed electronically into your verified bank account.", margin, currentY, paint);
        currentY += 14f;
        canvas.drawText("3. This document is an official computer-generated letter issued under Northwind Lending microfinance compliance guidelines.", margin, currentY, paint);
        currentY += 35f;

        // Signature and stamped sign
        float activePartnerX = pageWidth - margin - 80f;
        // activePartnerX is 595 - 36 - 80 = 479, the horizontal centre used for the stamp.
        float signY = currentY + 30f;

        // Signature path (drawn empty)
        Paint signPaint = new Paint();
        Path signPath = new Path();
        // lineY = currentY + 70 and is used only to position the stamp.
        float lineY = signY + 40f;
        
        canvas.drawPath(signPath, signPaint);
        
        // Company stamp image from drawable resource
        Bitmap originalStamp = BitmapFactory.decodeResource(context.getResources(), R.drawable.stamp_removebg_preview);
        // The stamp is scaled into a 120 by 100 box centred on activePartnerX, so stampX is 479 -
        // 60 = 419 and its top edge is lineY + 51 - 50 = lineY + 1.
        float stampWidth = 120f;
        float stampHeight = 100f;
        float stampX = activePartnerX - (stampWidth / 2f);
        float stampY = lineY + 51f - (stampHeight / 2f);

        RectF destRect = new RectF(stampX, stampY, stampX + stampWidth, stampY + stampHeight);
        // A null source rectangle draws the whole bitmap stretched into destRect, whatever the
        // bitmap's own size.
        canvas.drawBitmap(originalStamp, null, destRect, null);

        // Footer Info
        float footerY = pageHeight - margin - 45f;
        // The footer is anchored to the page bottom, not to currentY. Its first baseline is 842 -
        // 36 - 45 = 761, and the following lines step down to 773, 784, 795 and 806.
        Paint footerPaint = new Paint();
        footerPaint.setAntiAlias(true);
        footerPaint.setColor(Color.parseColor("#0B439A")); // Blue
        footerPaint.setTextSize(9.5f);
        footerPaint.setFakeBoldText(true);
        canvas.drawText("Northwind Lending Private Limited", margin, footerY, footerPaint);
        footerY += 12f;

        footerPaint.setColor(Color.parseColor("#6B7280"));
        footerPaint.setTextSize(8f);
        footerPaint.setFakeBoldText(false);
        canvas.drawText("CIN: U00000XX0000PTC000000", margin, footerY, footerPaint);
        footerY += 11f;
        canvas.drawText("Registered Microfinance Credit Portal", margin, footerY, footerPaint);
        footerY += 11f;
        canvas.drawText("Support: support@northwind-lending.example", margin, footerY, footerPaint);
        footerY += 11f;
        canvas.drawText("Helpline: +91  55501 00000 | Web: northwind-lending.example", margin, footerY, footerPaint);

        // The page must be finished before writeTo is called, and nothing more can be drawn on
        // this canvas after it.
        pdfDocument.finishPage(page);

        // Output directly to Downloads directory
        String targetFileName = isAcceptanceAgreement ? "Acceptance_Agreement_" + appId + ".pdf" : "Sanction_Letter_" + appId + ".pdf";
        // The name combines the document type with appId; for example, an appId of A1 in sanction
        // mode gives Sanction_Letter_A1.pdf.
        savePdfToStorage(context, pdfDocument, targetFileName);
    }

    /**
     * Writes the finished document once and closes it on every path, so the caller's PdfDocument
     * cannot be used again afterwards. Exceptions of any kind are reported in a short toast
     * instead of being thrown.
     */
    private static void savePdfToStorage(Context context, PdfDocument pdfDocument, String fileName) {
        OutputStream outputStream = null;
        File file = null;
        Uri fileUri = null;

        try {
            // On Android 10 and later the entry is created through MediaStore in the Downloads
            // collection, so no file path is used and file stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                fileUri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                // If insert returns null, no stream is opened and the method ends without a toast.
                if (fileUri != null) {
                    outputStream = context.getContentResolver().openOutputStream(fileUri);
                }
            } else {
                // Older versions write straight into the public Downloads directory. The
                // FileProvider URI is made before writing and needs a provider registered under
                // the package name plus ".fileprovider"; otherwise getUriForFile throws and the
                // catch block reports the failure.
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }
                file = new File(downloadsDir, fileName);
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                outputStream = new FileOutputStream(file);
            }

            if (outputStream != null) {
                // The stream is closed here so the data is complete before the viewer opens it;
                // the finally block closes it again and ignores any error.
                pdfDocument.writeTo(outputStream);
                outputStream.flush();
                outputStream.close();

                // The success toast and the viewer launch run only after a stream was opened and
                // the write finished without throwing.
                Toast.makeText(context, "PDF Downloaded Successfully!\n" + fileName, Toast.LENGTH_LONG).show();

                // Trigger opening intent VIEW of sanction pdf
                openPdfIntent(context, fileUri, file);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed to download PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // The document and the stream are closed on every path, failures included.
            pdfDocument.close();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Starts a chooser to view the PDF. The URI from saving is used first, and the file is turned
     * into a FileProvider URI only when no URI was passed. Any launch failure, such as no
     * installed app that can show PDFs, is caught and dropped with no message.
     */
    private static void openPdfIntent(Context context, Uri fileUri, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (fileUri != null) {
                intent.setDataAndType(fileUri, "application/pdf");
            } else if (file != null) {
                Uri fileProviderUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(fileProviderUri, "application/pdf");
            }
            // NEW_TASK, on the viewer and on the chooser that is started, lets this start from a
            // non-Activity context. The read grant lets the chosen viewer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Open Sanction Letter PDF")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // Ignore launch errors safely
        }
    }
}
