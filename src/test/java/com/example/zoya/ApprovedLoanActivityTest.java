/*
 * Exercises the approved-loan screen: the figures it shows, the registration-fee proof flow with
 * both a server approval and a server refusal, falling back to the amount passed in the intent,
 * and downloading the sanction letter and acceptance agreement as PDFs. Every test starts from a
 * 50000, 12-month application that the admin endpoint has approved. For the PDF test, a content
 * provider plays the Downloads collection and a shadow supplies PdfDocument's native methods, both
 * of which Robolectric lacks.
 */
package com.example.zoya;

import static com.example.zoya.TestSupport.text;
import static com.example.zoya.TestSupport.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApprovedLoanActivityTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend().signedIn();
    /**
     * Application created in setUp and approved before each test.
     */
    private String id;

    @Rule
    public final TemporaryFolder downloads = new TemporaryFolder();

    /** The host's MediaStore Downloads, which Robolectric lacks: files in a temporary folder. */
    public static class DownloadsProvider extends ContentProvider {
        /**
         * Set by the PDF test before the provider is registered; every inserted name maps to a
         * file in this folder.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Creates nothing: it returns the collection URI with the file's display name as its
            // last segment, which openFile turns back into a file name.
            return uri.buildUpon().appendPath(values.getAsString(MediaStore.Downloads.DISPLAY_NAME)).build();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the named file in the folder with the caller's mode; a write mode such as "w"
            // includes create and truncate, so the PDF appears where the test reads it.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The host's native PDF engine, which Robolectric lacks: it counts the finished pages and writes
     * them as a plain PDF of blank pages of the document's size.
     */
    @Implements(PdfDocument.class)
    public static class PdfEngine {
        /**
         * Static because nativeStartPage is static; each new page overwrites them, so every
         * written page takes the size of the last page started.
         */
        private static int width, height;
        /**
         * Pages finished on this document; nativeWriteTo writes one page object for each.
         */
        private int pages;

        @Implementation
        protected long nativeCreateDocument() {
            // The handle is passed back to the other methods, which ignore it and keep their state
            // in the fields.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
            width = pageWidth;
            height = pageHeight;
            // The page's canvas takes over the drawing state of a plain canvas that Robolectric made.
            return new Canvas().getNativeCanvasWrapper();
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            // Counting here rather than at page start means only finished pages reach the output.
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Objects 1 and 2 are the catalog and the page tree, so pages are numbered from 3: two
            // finished pages give Kids [3 0 R 4 0 R ] and objects 3 and 4, each with MediaBox [0 0
            // width height].
            StringBuilder kids = new StringBuilder();
            StringBuilder objects = new StringBuilder();
            for (int i = 0; i < pages; i++) {
                kids.append(3 + i).append(" 0 R ");
                objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                        .append(width).append(' ').append(height).append("] >> endobj\n");
            }
            String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids ["
                    + kids + "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n";
            // The text is pure ASCII, so US_ASCII writes one byte per character.
            out.write(pdf.getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // 4408 is the level monthly payment for 50000 over 12 months at 0.875% a month (≈ 4407.5),
        // so the stored EMI agrees with amount and tenure.
        id = TestSupport.applyForLoan(EMAIL, "50000", 12, "4408");
        // Approval happens before any screen opens, so every test loads an already approved loan.
        TestSupport.post("admin/loan_status", "application_id", id, "status", "Approved");
    }

    private ApprovedLoanActivity open() throws InterruptedException {
        Intent intent = new Intent(TestSupport.context(), ApprovedLoanActivity.class).putExtra("application_id", id);
        ApprovedLoanActivity activity = Robolectric.buildActivity(ApprovedLoanActivity.class, intent).setup().get();
        // The EMI text appears only once the details reply is applied, so waiting on it means the
        // loaded figures are in place.
        TestSupport.await(() -> text(activity, R.id.tv_monthly_emi).equals("₹4408"));
        return activity;
    }

    @Test
    public void registrationFeeProofIsSubmittedAndApproved() throws Exception {
        ApprovedLoanActivity activity = open();
        assertEquals("₹50000", text(activity, R.id.tv_approved_amount));
        assertEquals("-₹499", text(activity, R.id.tv_deductions));
        // Disbursable is the approved amount less the deduction: 50000 − 499 = 49501.
        assertEquals("₹49501", text(activity, R.id.tv_disbursable_amount));
        assertEquals("₹1565", text(activity, R.id.tv_registration_charges));
        assertEquals("UPI ID: northwind.lending@upi", text(activity, R.id.tv_upi_id));

        EditText utr = activity.findViewById(R.id.et_utr_number);
        // An empty reference must fail on the field and leave the submitted panel hidden.
        activity.findViewById(R.id.btn_submit_fee_proof).performClick();
        assertEquals("Please enter UTR / Reference No.", utr.getError().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fee_submitted_container).getVisibility());

        activity.findViewById(R.id.box_upload_screenshot).performClick();
        TestSupport.pickImage(activity);
        utr.setText("UTR123456789");
        activity.findViewById(R.id.btn_submit_fee_proof).performClick();
        // The panel is checked straight after the click without waiting; the emptied field below
        // is what the test waits on before reading the server's record.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_fee_submitted_container).getVisibility());
        assertEquals("UTR Number: UTR123456789", text(activity, R.id.tv_submitted_utr));
        TestSupport.await(() -> utr.getText().length() == 0);
        JSONObject payment = TestSupport.post("api/loans/details", "email", EMAIL, "application_id", id)
                .getJSONObject("registration_payment");
        assertEquals("submitted", payment.getString("status"));
        assertEquals("UTR123456789", payment.getString("utr_number"));
        assertTrue(payment.getString("screenshot_url").startsWith("uploads/"));

        // Fee approval happens only on the server, so a freshly opened screen is needed to see it.
        TestSupport.post("admin/approve_fee", "application_id", id);
        ApprovedLoanActivity again = open();
        // Waiting for the payment section to hide ensures the new status is applied before the
        // message is read.
        TestSupport.await(() -> again.findViewById(R.id.paymentid).getVisibility() == View.GONE);
        assertTrue(text(again, R.id.tv_submitted_status_msg).startsWith("Registration Fee Payment Approved!"));
    }

    @Test
    public void aRefusedFeeProofLeavesTheFormToSendAgain() throws Exception {
        ApprovedLoanActivity activity = open();
        // The lender turns the loan down while the user pays the fee.
        TestSupport.post("admin/loan_status", "application_id", id, "status", "Rejected");
        EditText utr = activity.findViewById(R.id.et_utr_number);
        utr.setText("UTR123456789");
        activity.findViewById(R.id.btn_submit_fee_proof).performClick();
        // The toast carries the server's refusal text, so waiting on it waits for the failed
        // reply.
        TestSupport.await(() -> "Only an approved loan takes a registration fee".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_unsubmitted_qr_form).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fee_submitted_container).getVisibility());
        // The typed reference stays for another try, and no submitted UTR is stored for this
        // application.
        assertEquals("UTR123456789", utr.getText().toString());
        assertEquals("", AppPreferences.getFeeSubmittedUtr(activity, id));
    }

    @Test
    public void detailsWithoutAnAmountKeepTheAmountTheScreenWasGiven() throws Exception {
        // Replaces every backend answer: the details path gets a summary with no loan_amount,
        // every other path an empty object.
        backend.answering(path -> path.equals("api/loans/details")
                ? "{\"loan_summary\": {\"application_id\": \"ZL7\", \"tenure_months\": \"12\", \"father_name\": \"Ravi Verma\"}}"
                : "{}");
        Intent intent = new Intent(TestSupport.context(), ApprovedLoanActivity.class)
                .putExtra("application_id", "ZL7").putExtra("loan_amount", "80000");
        ApprovedLoanActivity activity = Robolectric.buildActivity(ApprovedLoanActivity.class, intent).setup().get();
        // The father's name marks that the details reply was applied; both amounts must still show
        // the 80000 from the intent.
        TestSupport.await(() -> text(activity, R.id.tv_father_name).equals("Ravi Verma"));
        assertEquals("₹80000", text(activity, R.id.tv_requested_amount));
        assertEquals("₹80000", text(activity, R.id.tv_approved_amount));
    }

    @Test
    @Config(shadows = PdfEngine.class)
    public void lettersDownloadAsOnePagePdfs() throws Exception {
        // A fresh folder each run, so any file found was written by this test.
        DownloadsProvider.folder = downloads.newFolder();
        // Registered under the media authority, so the screen's Downloads insert and open calls
        // reach the temporary folder.
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        ApprovedLoanActivity activity = open();

        activity.findViewById(R.id.card_sanction_letter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Application ID: " + id, ((TextView) dialog.findViewById(R.id.tv_dialog_app_id)).getText().toString());
        dialog.findViewById(R.id.btn_download_pdf).performClick();
        // The toast names the file the screen asked the provider for, the same name read back
        // below.
        assertEquals("PDF Downloaded Successfully!\nSanction_Letter_" + id + ".pdf", ShadowToast.getTextOfLatestToast());
        String pdf = read(new File(DownloadsProvider.folder, "Sanction_Letter_" + id + ".pdf"));
        assertTrue(pdf.startsWith("%PDF"));
        // Split with limit −1 gives one piece more than there are matches, and \b keeps /Type
        // /Pages from matching, so a single page object yields 1.
        assertEquals(1, pdf.split("/Type\\s*/Page\\b", -1).length - 1);

        activity.findViewById(R.id.card_acceptance_agreement).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_pdf).performClick();
        assertTrue(read(new File(DownloadsProvider.folder, "Acceptance_Agreement_" + id + ".pdf")).startsWith("%PDF"));
    }

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps every byte to exactly one character, so binary parts of the file cannot
        // fail decoding or shift the text.
        return new String(TestSupport.read(new FileInputStream(file)), StandardCharsets.ISO_8859_1);
    }
}
