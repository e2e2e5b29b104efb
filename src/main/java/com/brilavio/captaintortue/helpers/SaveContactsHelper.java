/*
 * Writes an edited customer with its phone numbers, e-mail addresses and picture to SQLite in one
 * transaction on a background Async task, and separately sends the customer to the server through
 * Server. The local save fills in a missing code client first, because every child row is keyed by
 * it, then replaces the stored phones and e-mails wholesale. The server save picks the
 * new-customer or existing-customer call from the customer's id and code client. Each path reports
 * back through its own listener interface.
 */
package com.brilavio.captaintortue.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.model.objects.common.Image;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.server.Async;
import com.brilavio.captaintortue.server.Server;

import java.util.ArrayList;

/*
 * Saves a contact from the edit form: to M3 (new customer assigned to the user, or an update),
 * and to the local database (customer row, phones, e-mails and picture keyed by the code client).
 */
public class SaveContactsHelper {

    /**
     * Takes no arguments because the Customer passed to saveDataToLocalDatabase is updated in
     * place with its row id and code client.
     */
    public interface SaveCustomerToLocalDbListener {
        void onSave();
    }

    /**
     * For a new customer this gets the object returned by Server; for an existing one it gets the
     * same instance that was passed in.
     */
    public interface SaveCustomerToServerListener {
        void onSave(Customer customer);
    }

    /**
     * A null phones or emails list leaves no rows of that kind after the deletes below, and a null
     * imageUri leaves the stored picture as it was.
     */
    public static void saveDataToLocalDatabase(final Customer customer, final ArrayList<Phone> phones, final ArrayList<Email> emails,
                                               final Uri imageUri, final SaveCustomerToLocalDbListener listener) {
        new Async<Void, Boolean>(MainApplication.context(), null, false, true) {
            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                // All writes below commit together or not at all, so a failure partway never
                // leaves a customer with only some of its phones or e-mails.
                db.beginTransaction();
                try {
                    // A local contact gets its own code: phones, e-mails and picture are keyed by it.
                    if (TextUtils.isEmpty(customer.codeClient)) {
                        customer.codeClient = Customer.getNewCodeClient();
                    }

                    // The row keeps its id: the details screen reloads by it.
                    if (customer.id == 0) {
                        // insert returns the new row id, or -1 if the insert fails, and that value
                        // is kept as the customer's id.
                        customer.id = (int) db.insert(Customer.table_name, null, Customer.getContentValues(customer));
                    } else {
                        db.update(Customer.table_name, Customer.getContentValues(customer), Customer.column_id + " = " + customer.id, null);
                    }

                    // Delete-then-insert makes the stored list match the form exactly, so removed
                    // numbers disappear. position keeps list order: the third phone in the list is
                    // stored with position 2.
                    db.delete(Phone.table_name, Phone.column_customer_id + " = ?", new String[]{customer.codeClient});
                    if (phones != null) {
                        for (int i = 0; i < phones.size(); i++) {
                            Phone phone = phones.get(i);
                            phone.customerId = customer.codeClient;
                            phone.position = i;
                            db.insert(Phone.table_name, null, Phone.getContentValues(phone));
                        }
                    }

                    db.delete(Email.table_name, Email.column_customer_id + " = ?", new String[]{customer.codeClient});
                    if (emails != null) {
                        for (int i = 0; i < emails.size(); i++) {
                            Email email = emails.get(i);
                            email.customerId = customer.codeClient;
                            email.position = i;
                            db.insert(Email.table_name, null, Email.getContentValues(email));
                        }
                    }

                    // The picture row is replaced only when a new image Uri is given, and the Uri
                    // is stored as its string form.
                    if (imageUri != null) {
                        Image image = new Image();
                        image.link = customer.codeClient;
                        image.content = imageUri.toString();
                        db.delete(Image.table_name, Image.column_link + " = ?", new String[]{customer.codeClient});
                        db.insert(Image.table_name, null, Image.getContentValues(image));
                    }

                    // Reached only when every step above ran without throwing. If anything throws,
                    // endTransaction in the finally block rolls all writes back.
                    db.setTransactionSuccessful();
                    return true;
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            protected void operationCompleted(Boolean result) {
                if (listener != null) {
                    listener.onSave();
                }
            }
        }.execute();
    }

    /**
     * Treated as new when the customer has no local row id or no code client. For example, a
     * customer after a local save has both set, so it goes to saveExistingCustomer.
     */
    public static void saveDataToServer(Context context, final Customer customer, final SaveCustomerToServerListener listener) {
        if (customer.id == 0 || TextUtils.isEmpty(customer.codeClient)) {
            Server.saveNewCustomer(context, customer, new Server.SaveNewCustomerFinished() {
                @Override
                public void saveNewCustomerFinished(Customer customerSaved) {
                    // A null result means the server did not save the customer, and the listener
                    // is then not called.
                    if (customerSaved != null && listener != null) {
                        listener.onSave(customerSaved);
                    }
                }
            });
        } else {
            Server.saveExistingCustomer(context, customer, new Server.SaveExistingCustomerFinished() {
                @Override
                public void saveExistingCustomerFinished(boolean saved) {
                    if (saved && listener != null) {
                        listener.onSave(customer);
                    }
                }
            });
        }
    }
}
