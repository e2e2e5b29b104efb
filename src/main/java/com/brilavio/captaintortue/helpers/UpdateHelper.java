/*
 * Refreshes the app's local SQLite tables from the server. The single-list methods (customers,
 * sales, orders) fetch one list, then replace its rows in one transaction through Async and report
 * through IUpdated. updateAllContent instead runs a chain of server calls one after another; each
 * callback stores its list in a static field and starts the next call, and the last one writes
 * every list in a single transaction. A progress dialog tracks the chain, and
 * IUpdated.onFinishUpdate is the caller's signal that the work has ended, whether or not it
 * succeeded.
 */
package com.brilavio.captaintortue.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import com.brilavio.captaintortue.MainApplication;
import com.brilavio.captaintortue.R;
import com.brilavio.captaintortue.interfaces.IUpdated;
import com.brilavio.captaintortue.model.objects.common.Challenge;
import com.brilavio.captaintortue.model.objects.common.Lookbook;
import com.brilavio.captaintortue.model.objects.contacts.Customer;
import com.brilavio.captaintortue.model.objects.contacts.Email;
import com.brilavio.captaintortue.model.objects.contacts.Phone;
import com.brilavio.captaintortue.model.objects.games.Answer;
import com.brilavio.captaintortue.model.objects.games.Game;
import com.brilavio.captaintortue.model.objects.games.Question;
import com.brilavio.captaintortue.model.objects.news.News;
import com.brilavio.captaintortue.model.objects.phoning.Order;
import com.brilavio.captaintortue.model.objects.phoning.Sale;
import com.brilavio.captaintortue.model.objects.workshops.Brand;
import com.brilavio.captaintortue.model.objects.workshops.Season;
import com.brilavio.captaintortue.model.objects.workshops.SeasonWeek;
import com.brilavio.captaintortue.model.objects.workshops.Workshop;
import com.brilavio.captaintortue.server.Async;
import com.brilavio.captaintortue.server.Server;

import java.util.ArrayList;

public class UpdateHelper {

    /**
     * Each of these static lists holds one step's result during an updateAllContent chain until
     * saveAllDataToDatabase writes it. Because they are static, a second chain started before the
     * first finishes overwrites what the first has gathered.
     */
    private static ArrayList<Challenge> challenges;
    private static ArrayList<Game> games;
    private static ArrayList<Sale> sales;
    private static ArrayList<News> newsList;
    private static ArrayList<Question> questions;
    private static ArrayList<SeasonWeek> seasonWeeks;
    private static ArrayList<Season> seasons;
    private static ArrayList<Lookbook> lookbooksList;
    private static ArrayList<Order> orders;

    /**
     * These lists are also read by name in saveAllDataToDatabase. workshops is filled by two
     * steps: the workshop list first, then the events appended to it.
     */
    private static ArrayList<Brand> brands;
    private static ArrayList<Customer> customers;
    private static ArrayList<Workshop> workshops;
    private static ArrayList<Answer> answers;

    /**
     * Compared against the difference of two DatesHelper timestamps, so both values must share its
     * unit, which the trailing note gives as seconds.
     */
    private static long MAX_TIMESTAMP_DIFFERENCE_BETWEEN_UPDATES = 7 * 24 * 60 * 60; //7 days in seconds

    /**
     * True only when a sync time has been stored (greater than 0) and strictly more than seven
     * days have passed. For example, last sync 1,000,000 and now 1,604,801 gives a difference of
     * 604,801, which exceeds 604,800, so the result is true. A difference of exactly 604,800 gives
     * false, and a stored value of 0 or below always gives false.
     */
    public static boolean showUpdateButton() {
        long lastSyncTimeStamp = PreferenceHelper.getFromPrefLong("PREF_LAST_SYNC");
        long currentTimeStamp = DatesHelper.getCurrentTimestamp();
        return lastSyncTimeStamp > 0 && (currentTimeStamp - lastSyncTimeStamp) > MAX_TIMESTAMP_DIFFERENCE_BETWEEN_UPDATES;
    }

    /**
     * Refreshes only the customers table and the phones and emails derived from it, then calls
     * iUpdated.onFinishUpdate once the server returns null or the database work completes.
     */
    public static void updateCustomersList(final Context context, final IUpdated iUpdated) {
        // This catch only covers exceptions thrown while starting the request. If one is caught,
        // no toast is shown and onFinishUpdate is not called.
        try {
            Server.getCustomersList(context, null, false, true, new Server.GetCustomersListFinished() {
                @Override
                public void getCustomersListFinished(final ArrayList<Customer> customers) {
                    // A null list is treated as a server failure and leaves the tables untouched.
                    if (customers == null) {
                        Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                        iUpdated.onFinishUpdate();
                    } else {
                        // The database writes run through Async. The result of executeOperation is
                        // handed to operationCompleted below.
                        new Async<Void, Boolean>(MainApplication.context(), false) {
                            @Override
                            protected Boolean executeOperation(Void... params) throws Exception {
                                SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                                // All deletes and inserts share one transaction. Any exception
                                // returns false before setTransactionSuccessful, so endTransaction
                                // rolls everything back and the previous rows stay.
                                db.beginTransaction();
                                try {
                                    // Rows whose status is "2" survive the refresh. A fetched
                                    // customer with the same key still replaces such a row through
                                    // CONFLICT_REPLACE.
                                    db.delete("customers", "customers.status != ?", new String[]{"2"});
                                    for (Customer customer : customers) {
                                        // Customers of TYPE_OTHER are skipped on insert, although
                                        // they are still passed to Phone.saveFromCustomer and
                                        // Email.saveFromCustomer below.
                                        if (customer.status != Customer.TYPE_OTHER) {
                                            db.insertWithOnConflict("customers", null, Customer.getContentValues(customer), SQLiteDatabase.CONFLICT_REPLACE);
                                        }
                                    }
                                    // Phones are not cleared as a table. Each customer/number pair
                                    // is deleted and reinserted, so numbers of customers absent
                                    // from this list remain.
                                    ArrayList<Phone> phones = Phone.saveFromCustomer(customers);
                                    for (Phone phone : phones) {
                                        // Entries with an empty or null number are skipped, which
                                        // also keeps a null out of the delete's selection
                                        // arguments.
                                        if (!TextUtils.isEmpty(phone.telephone)) {
                                            db.delete("phones", "customer_id = ? AND telephone = ?",
                                                    new String[]{phone.customerId, phone.telephone});
                                            db.insertWithOnConflict("phones", null, Phone.getContentValues(phone), SQLiteDatabase.CONFLICT_REPLACE);
                                        }
                                    }
                                    // Same per-pair replacement as phones, keyed on customer id
                                    // and email address.
                                    ArrayList<Email> emails = Email.saveFromCustomer(customers);
                                    for (Email email : emails) {
                                        if (!TextUtils.isEmpty(email.emailAddress)) {
                                            db.delete("emails", "customer_id = ? AND email_address = ?",
                                                    new String[]{email.customerId, email.emailAddress});
                                            db.insertWithOnConflict("emails", null, Email.getContentValues(email), SQLiteDatabase.CONFLICT_REPLACE);
                                        }
                                    }

                                    db.setTransactionSuccessful();
                                    return true;
                                } catch (Exception ex) {
                                    return false;
                                } finally {
                                    db.endTransaction();
                                }
                            }

                            @Override
                            protected void operationCompleted(Boolean result) {
                                // A false result means the transaction was rolled back.
                                // onFinishUpdate runs on both outcomes so the caller can always
                                // end its waiting state.
                                if (!result)
                                    Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                                iUpdated.onFinishUpdate();
                            }
                        }.execute();
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the whole sales table with the fetched list. It follows the same null check,
     * transaction and callback pattern as updateCustomersList, but without an outer catch.
     */
    public static void updateSales(final Context context, final IUpdated iUpdated) {
        Server.getSalesList(context, null, false, true, new Server.GetSalesListFinished() {
            @Override
            public void getSalesListFinished(final ArrayList<Sale> sales) {
                if (sales == null) {
                    Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                    iUpdated.onFinishUpdate();
                } else {
                    new Async<Void, Boolean>(MainApplication.context(), false) {
                        @Override
                        protected Boolean executeOperation(Void... params) throws Exception {
                            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                            db.beginTransaction();
                            try {
                                // Passing null as the where clause deletes every row, so the table
                                // ends up holding exactly the fetched sales, or the old rows if
                                // the transaction fails.
                                db.delete("sales", null, null);
                                for (Sale sale : sales) {
                                    db.insertWithOnConflict("sales", null, Sale.getContentValues(sale), SQLiteDatabase.CONFLICT_REPLACE);
                                }
                                db.setTransactionSuccessful();
                                return true;
                            } catch (Exception ex) {
                                return false;
                            } finally {
                                db.endTransaction();
                            }
                        }

                        @Override
                        protected void operationCompleted(Boolean result) {
                            if (!result)
                                Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                            iUpdated.onFinishUpdate();
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Replaces the orders table the same way as updateSales. fromApp only decides whether errors
     * are shown as toasts; onFinishUpdate is called in every branch.
     */
    public static void updateOrders(final Context context, final boolean fromApp, final IUpdated iUpdated) {
        Server.getOrders(context, null, false, true, new Server.GetOrdersFinished() {
            @Override
            public void getOrdersFinished(final ArrayList<Order> orders) {
                if (orders == null) {
                    // When fromApp is false, a server failure is silent and only ends the update.
                    if (fromApp) {
                        Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                    }
                    iUpdated.onFinishUpdate();
                } else {
                    new Async<Void, Boolean>(MainApplication.context(), false) {
                        @Override
                        protected Boolean executeOperation(Void... params) throws Exception {
                            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
                            db.beginTransaction();
                            try {
                                // The whole table is cleared inside the transaction, so a failure
                                // during the inserts restores the previous orders.
                                db.delete("orders", null, null);
                                for (Order order : orders) {
                                    db.insertWithOnConflict("orders", null, Order.getContentValues(order), SQLiteDatabase.CONFLICT_REPLACE);
                                }
                                db.setTransactionSuccessful();
                                return true;
                            } catch (Exception ex) {
                                return false;
                            } finally {
                                db.endTransaction();
                            }
                        }

                        @Override
                        protected void operationCompleted(Boolean result) {
                            // Both a failed write and a silent failure still reach onFinishUpdate.
                            if (!result && fromApp)
                                Toast.makeText(context, context.getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
                            iUpdated.onFinishUpdate();
                        }
                    }.execute();
                }
            }
        });
    }


    /**
     * Starts the full sync chain and returns at once. The caller learns it has ended only through
     * iUpdated, which saveAllDataToDatabase calls at the end of the chain.
     */
    public static void updateAllContent(final Context context, final IUpdated iUpdated) {
        // The dialog is shown here and passed down every step. Only saveAllDataToDatabase
        // dismisses it.
        final ProgressDialog progress = configureProgress(context);

        // These lists are reset before the chain starts. seasonWeeks and orders are not reset
        // here; they are only assigned by their own steps later in the chain.
        answers = new ArrayList<>();
        brands = new ArrayList<>();
        customers = new ArrayList<>();
        challenges = new ArrayList<>();
        games = new ArrayList<>();
        sales = new ArrayList<>();
        newsList = new ArrayList<>();
        questions = new ArrayList<>();
        workshops = new ArrayList<>();
        seasons = new ArrayList<>();
        lookbooksList = new ArrayList<>();

        // The first link of the chain. Each step calls the next from its server callback, so the
        // order below is the order of the requests.
        getBaseInfoAndRegion(context, progress, iUpdated);
    }

    /**
     * Builds a horizontal progress dialog scaled to 14 steps and shows it before any request is
     * made.
     */
    private static ProgressDialog configureProgress(Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(context.getString(R.string.app_name));
        progress.setMessage(context.getString(R.string.login_step_1));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        // Each chain step adds one to the progress value through increaseProgressValue.
        progress.setMax(14);
        progress.show();

        return progress;
    }

    /**
     * Swaps the dialog text, used at the start of the customers and questions steps to mark a new
     * phase.
     */
    private static void changeProgressMessage(ProgressDialog progress, String msg) {
        progress.setMessage(msg);
    }

    private static void increaseProgressValue(ProgressDialog progress) {
        // Reads the current value and adds one, so the bar depends only on how many steps have
        // started.
        progress.setProgress(progress.getProgress() + 1);
    }

    /**
     * Step 1. The success flag from getRegion is not checked, so the chain moves on to workshops
     * even if the region request fails.
     */
    private static void getBaseInfoAndRegion(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getRegion(context, progress, new Server.GetRegionFinished() {
            @Override
            public void getRegionFinished(boolean success) {
                getWorkshopsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 2. Its result replaces the workshops list, which getEventsList later appends to, so
     * this step must run before the events step.
     */
    private static void getWorkshopsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getWorkshopsList(context, progress, new Server.GetWorkshopsListFinished() {
            @Override
            public void getWorkshopsListFinished(ArrayList<Workshop> workshopsRet) {
                workshops = workshopsRet;

                getBrandsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 3. It stores the brands and moves on to customers.
     */
    private static void getBrandsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getBrandsList(context, progress, new Server.GetBrandsListFinished() {
            @Override
            public void getBrandsListFinished(ArrayList<Brand> brandsRet) {
                brands = brandsRet;

                getCustomersList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 4. Customers are needed later both for their own table and to fill in workshop
     * locations in saveAllDataToDatabase.
     */
    private static void getCustomersList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);
        changeProgressMessage(progress, context.getString(R.string.login_step_2));

        // Called with the dialog and flags true, false, unlike updateCustomersList, which passes
        // null, false, true.
        Server.getCustomersList(context, progress, true, false, new Server.GetCustomersListFinished() {
            @Override
            public void getCustomersListFinished(ArrayList<Customer> customersRet) {
                customers = customersRet;

                getSeasonsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 5. It stores the seasons that saveAllDataToDatabase writes to the seasons table.
     */
    private static void getSeasonsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getSeasonsList(context, progress, new Server.GetSeasonsListFinished() {
            @Override
            public void getSeasonsListFinished(ArrayList<Season> seasonsRet) {
                seasons = seasonsRet;

                getSeasonWeeks(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 6. This is the only assignment of seasonWeeks in the chain.
     */
    private static void getSeasonWeeks(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getSeasonWeeks(context, progress, new Server.GetSeasonWeeksFinished() {
            @Override
            public void getSeasonWeeksFinished(ArrayList<SeasonWeek> seasonWeeksRet) {
                seasonWeeks = seasonWeeksRet;

                getNewsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 7. It stores the news list.
     */
    private static void getNewsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getNewsList(context, progress, new Server.GetNewsListFinished() {
            @Override
            public void getNewsListFinished(ArrayList<News> newsListRet) {
                UpdateHelper.newsList = newsListRet;

                getGamesList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 8. It stores the games list.
     */
    private static void getGamesList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getGamesList(context, progress, new Server.GetGamesListFinished() {
            @Override
            public void getGamesListFinished(ArrayList<Game> gamesRet) {
                games = gamesRet;

                getSalesList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 9. The sales are kept for the final save rather than written here, unlike updateSales.
     */
    private static void getSalesList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getSalesList(context, progress, true, false, new Server.GetSalesListFinished() {
            @Override
            public void getSalesListFinished(ArrayList<Sale> salesRet) {
                sales = salesRet;

                getQuestionsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 10. It switches the dialog to the third message and fetches the questions.
     */
    private static void getQuestionsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);
        changeProgressMessage(progress, context.getString(R.string.login_step_3));

        Server.getQuestionsList(context, progress, new Server.GetQuestionsListFinished() {
            @Override
            public void getQuestionsListFinished(ArrayList<Question> questionsRet) {
                UpdateHelper.questions = questionsRet;

                getAnswersList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 11. It stores the answers, which are the first table written in the final save.
     */
    private static void getAnswersList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getAnswersList(context, progress, new Server.GetAnswersListFinished() {
            @Override
            public void getAnswersListFinished(ArrayList<Answer> answersRet) {
                answers = answersRet;

                getEventsList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 12. Events are fetched for the customer number kept in PREF_CUNO. They are added to the
     * workshops list, not stored separately, so they end up in the workshops table.
     */
    private static void getEventsList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getEventsList(context, PreferenceHelper.getFromPref("PREF_CUNO"), progress, new Server.GetEventsFinished() {
            @Override
            public void getEventsFinished(ArrayList<Workshop> events) {
                // addAll keeps the workshops from step 2 and appends the events after them.
                UpdateHelper.workshops.addAll(events);

                getChallengesList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 13. The current and previous seasons come from DbHelper, not from the seasons list
     * fetched in step 5, since that list is not written until the final save.
     */
    private static void getChallengesList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        String cuno = PreferenceHelper.getFromPref("PREF_CUNO");
        Season currentSeason = DbHelper.getSeason(CommonHelper.SeasonType.Current);
        Season previousSeason = DbHelper.getSeason(CommonHelper.SeasonType.Previous);
        Server.getChallengesList(context, cuno, currentSeason, previousSeason, progress, new Server.GetChallengesListFinished() {
            @Override
            public void getChallengesListFinished(ArrayList<Challenge> challengesRet) {
                challenges = challengesRet;

                getOrdersList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 14. Its result replaces the orders list, which the final save writes after clearing the
     * orders table.
     */
    private static void getOrdersList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getOrders(context, progress, true, false, new Server.GetOrdersFinished() {
            @Override
            public void getOrdersFinished(ArrayList<Order> ordersRet) {
                orders = ordersRet;

                getLookbooksList(context, progress, iUpdated);
            }
        });
    }

    /**
     * Step 15, the last request. Its callback ends the chain by writing everything gathered.
     */
    private static void getLookbooksList(final Context context, final ProgressDialog progress, final IUpdated iUpdated) {
        increaseProgressValue(progress);

        Server.getLookbooksList(context, progress, new Server.GetLookbooksListFinished() {
            @Override
            public void getLookbooksListFinished(ArrayList<Lookbook> lookbooks) {
                lookbooksList = lookbooks;

                saveAllDataToDatabase(progress, iUpdated);
            }
        });
    }

    /**
     * Writes every gathered list in one transaction. Each table is cleared and refilled, except
     * customers, phones and emails, which follow the rules of updateCustomersList. On any
     * exception a toast is shown and the transaction is rolled back; in both cases the dialog is
     * closed and onFinishUpdate is called.
     */
    private static void saveAllDataToDatabase(final ProgressDialog progress, IUpdated iUpdated) {
        // This method gets no Context, which is why its error toast uses
        // MainApplication.context().
        SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("answers", null, null);
            for (Answer answer : answers) {
                db.insertWithOnConflict("answers", null, Answer.getContentValues(answer), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("brands", null, null);
            for (Brand brand : brands) {
                db.insertWithOnConflict("brands", null, Brand.getContentValues(brand), SQLiteDatabase.CONFLICT_REPLACE);
            }

            // Same rule as in updateCustomersList: rows with status "2" are kept, and TYPE_OTHER
            // customers are not inserted.
            db.delete("customers", "customers.status != ?", new String[]{"2"});
            for (Customer customer : customers) {
                if (customer.status != Customer.TYPE_OTHER) {
                    db.insertWithOnConflict("customers", null, Customer.getContentValues(customer), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            db.delete("challenges", null, null);
            for (Challenge challenge : challenges) {
                db.insertWithOnConflict("challenges", null, Challenge.getContentValues(challenge), SQLiteDatabase.CONFLICT_REPLACE);
            }

            /*PHONES*/
            ArrayList<Phone> phones = Phone.saveFromCustomer(customers);
            for (Phone phone : phones) {
                if (!TextUtils.isEmpty(phone.telephone)) {
                    db.delete("phones", "customer_id = ? AND telephone = ?",
                            new String[]{phone.customerId, phone.telephone});
                    db.insertWithOnConflict("phones", null, Phone.getContentValues(phone), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            /*EMAILS*/
            ArrayList<Email> emails = Email.saveFromCustomer(customers);
            for (Email email : emails) {
                if (!TextUtils.isEmpty(email.emailAddress)) {
                    db.delete("emails", "customer_id = ? AND email_address = ?",
                            new String[]{email.customerId, email.emailAddress});
                    db.insertWithOnConflict("emails", null, Email.getContentValues(email), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            db.delete("games", null, null);
            for (Game game : games) {
                db.insertWithOnConflict("games", null, Game.getContentValues(game), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("sales", null, null);
            for (Sale sale : sales) {
                db.insertWithOnConflict("sales", null, Sale.getContentValues(sale), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("news", null, null);
            for (News news : newsList) {
                db.insertWithOnConflict("news", null, News.getContentValues(news), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("questions", null, null);
            for (Question question : questions) {
                db.insertWithOnConflict("questions", null, Question.getContentValues(question), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("seasons", null, null);
            for (Season season : seasons) {
                db.insertWithOnConflict("seasons", null, Season.getContentValues(season), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("season_weeks", null, null);
            for (SeasonWeek seasonWeek : seasonWeeks) {
                db.insertWithOnConflict("season_weeks", null, SeasonWeek.getContentValues(seasonWeek), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("lookbooks", null, null);
            for (Lookbook lookbook : lookbooksList) {
                db.insertWithOnConflict("lookbooks", null, Lookbook.getContentValues(lookbook), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.delete("orders", null, null);
            for (Order order : orders) {
                db.insertWithOnConflict("orders", null, Order.getContentValues(order), SQLiteDatabase.CONFLICT_REPLACE);
            }


            // Each workshop is written after the customers loop, because its location may be
            // filled in from the customers list gathered in this run.
            db.delete("workshops", null, null);
            for (Workshop workshop : workshops) {
                // Use the matching customer's address as the shop location
                if (workshop.typeId == Workshop.TYPE_CTG) {
                    // Linear search for the customer whose codeClient equals the workshop's
                    // customerCuno; the first match wins. If nothing matches, the workshop keeps
                    // the location it already had.
                    for (Customer customer : customers) {
                        if (workshop.customerCuno.equals(customer.codeClient)) {
                            workshop.location = customer.getFullAddress();
                            break;
                        }
                    }
                }

                db.insertWithOnConflict("workshops", null, Workshop.getContentValues(workshop), SQLiteDatabase.CONFLICT_REPLACE);
            }

            // The sync time is saved only after every insert has run without throwing. That is the
            // value showUpdateButton compares against.
            PreferenceHelper.saveToPref("PREF_LAST_SYNC", DatesHelper.getCurrentTimestamp());

            // Without this call, endTransaction rolls back every delete and insert above.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Any failure shows a generic server error. The preference may already have been
            // written if the failure came after it.
            Toast.makeText(MainApplication.context(), MainApplication.context().getString(R.string.server_error_with_description), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after success or failure, so the transaction is always closed, the dialog
            // always goes away and the caller is always told the update ended.
            db.endTransaction();
            if (progress != null) {
                // dismiss closes the dialog; cancel then also runs its cancel handling.
                progress.dismiss();
                progress.cancel();
            }
            iUpdated.onFinishUpdate();
        }
    }
}
