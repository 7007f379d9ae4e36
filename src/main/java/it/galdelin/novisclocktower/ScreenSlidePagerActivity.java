/*
 * Full-screen swipe gallery of the clock tower. Each row of galleryItems holds an image URL, a
 * link and a caption. PagerAdapter makes one PageFragment per row and passes a 1-based index under
 * "object". The fragment takes 1 off that index to read its row, loads the image with Picasso, and
 * shows the info and link buttons only for non-empty fields. A page-change listener tracks the
 * previous scroll state and opens MainActivity when a drag ends without a page change.
 */
package it.galdelin.novisclocktower;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import app.screens.ConnectivityUtils;
import imaging.ResizeTransformation;

public class ScreenSlidePagerActivity extends FragmentActivity {
    /**
     * 999 matches none of ViewPager's scroll states (0, 1, 2), so the first state change can never
     * meet the drag-then-idle test.
     */
    int lastPageState=999;
    //Metadata per ogni immagine: url, url link, commento

    static final String[][] galleryItems = {
    new String[] {"https://www.clocktower.example/immagini/torre_orologio1.jpg", "http://www.clocktower.example/torre_orologio_storia.html","La torre agli inizi del secolo 19°"},
    new String[] {"http://4.bp.blogspot.com/-cEpA9dmQ_08/Umu2hAXJ_nI/AAAAAAAAIQo/jmRcat9ucI4/s1600/419698_308144902574580_2006511140_n.jpg", "http://artblog.example/2013_10_01_archive.html", "La piazza di novi in una cartolina"},
    new String[] {"http://4.bp.blogspot.com/-hEWNwnoWaI8/Umu5lpgEV3I/AAAAAAAAIUE/4Q1p7Z8PSgc/s1600/piazza+vittorio+veneto+con+firma+eichettato.JPG", "http://artblog.example/2013_10_01_archive.html", "Riproduzione su tela 24x18 in acrilico e trattopen. Grazie per la disponibilità a Luca Verdi."},
    new String[] {"http://3.bp.blogspot.com/-ETfyu9MUdxE/Umu2iqYxXBI/AAAAAAAAIQw/lEUdboSMvmc/s1600/423738_308716799184057_1627916742_n.jpg", "http://artblog.example/2013_10_01_archive.html", "La torre in cartolina"},
    new String[] {"http://3.bp.blogspot.com/-a1sTWQryqHU/Umu4yFCovTI/AAAAAAAAITc/UVinKOzazQw/s1600/Torre+Civica+ritocco+con+firma+grassetto+eichettato.JPG", "http://artblog.example/2013_10_01_archive.html", "Riproduzione su tela 24x18 in acrilico e trattopen. Grazie per la disponibilità a Luca Verdi."},
    new String[] {"https://www.clocktower.example/immagini/torre_orologio2.jpg", "http://www.clocktower.example/torre_orologio_storia.html","Torre nella sua nuova forma"},
    new String[] {"https://www.clocktower.example/immagini/torre_foto_1999.jpg", "http://www.clocktower.example/torre_orologio_storia.html","La torre"},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/9/92/Torre_dell%27orologio_-_vista_complessiva.jpg", "La torre dell'orologio di Novi di Modena","Bella rappresentazione della torre. In primo piano la porticina che portava alle scale."},
    new String[] {"http://2.bp.blogspot.com/-5RWzLRW9y_s/Umu3ANYFTWI/AAAAAAAAISw/ws-bsiyA6Rs/s1600/100_2812.JPG", "","Foto della torre lesionata. Grazie per la disponibilità a Luca Verdi."},
    new String[] {"http://1.bp.blogspot.com/-3VKwvHJQhhs/Umu6GNV8lSI/AAAAAAAAIUk/qaziPMTE0xg/s1600/torre+del+29+ritocco+con+firma+grassetto+eichettato.JPG", "", "Riproduzione su tela in acrilico e trattopen. Grazie per la disponibilità a Luca Verdi."},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/0/05/TORRE_CIVICA_prima_del_sisma.jpg", "6","I quadranti illuminati"},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/2/27/Torre_civica_dopo_il_29maggio.jpg", "7","La campana in vista dopo il crollo delle 13:00 del 29 maggio 2012."},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/thumb/4/49/Torre_civica_novi_di_modena.JPG/1024px-Torre_civica_novi_di_modena.JPG", "8","I primi rottami transennati"},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/thumb/1/13/Novi_di_Modena%2C_Piazza_I_Maggio%2C_Torre_Civica_after_the_earthquake.jpg/800px-Novi_di_Modena%2C_Piazza_I_Maggio%2C_Torre_Civica_after_the_earthquake.jpg", "9","La scala visibile dopo il 3 giugno 2012"},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/thumb/0/01/Novi_di_Modena%2C_Piazza_I_Maggio%2C_Torre_Civica.jpg/800px-Novi_di_Modena%2C_Piazza_I_Maggio%2C_Torre_Civica.jpg", "10"," La scala che portava al meccanismo"},
    new String[] {"https://upload.wikimedia.org/wikipedia/commons/b/bd/Resti_della_torre_dell%27_orologio_a_Novi_di_Modena.JPG", "11","I rottami sempre piu evidenti. La parte più elevata della torre è caduta nel centro della casa."},
    new String[] {"https://www.radioclub.example/wp-content/uploads/2015/05/IMG_6547_ridotta.jpg","","Iniziano qui i riferimenti alla torre sulle magliette. Molte sono state le magliette stampate per le raccolte fondi per la ricostruzione. La torre su una maglietta del terremoto ed una frase celebre della nostra sindaca."}

    };



    /**
     * Set once from the array length, so adding or removing a row in galleryItems changes the page
     * count with no other edit.
     */
    private static final int pageCount = galleryItems.length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.pager, which the next lines look up and cast to ViewPager.
        setContentView(R.layout.activity_screen_slide);

        // Instantiate a ViewPager and a PagerAdapter.
        ViewPager ScreenSlidePager = (ViewPager) findViewById(R.id.pager);
        // The qualified name resolves to the private inner adapter declared below.
        PagerAdapter pagerAdapter = new ScreenSlidePagerActivity.PagerAdapter(getSupportFragmentManager());
        ScreenSlidePager.setAdapter(pagerAdapter);
        ScreenSlidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll frame, so these three lines log often during any swipe.
                Log.i("Log-SSPA","Pagina attuale= "+String.valueOf(position));
                Log.i("Log-SSPA","Pagina offset= "+String.valueOf(positionOffset));
                Log.i("Log-SSPA","Pagina stato precedente= "+String.valueOf(lastPageState));

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("Log-SSPA","Pagina selezionata= "+String.valueOf(position));

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("Log-SSPA","Pagina stato = "+String.valueOf(state));
                // Trascinamento terminato senza cambio pagina: torno alla MainActivity
                if ((lastPageState==ViewPager.SCROLL_STATE_DRAGGING) && (state==ViewPager.SCROLL_STATE_IDLE)){
                        // A drag at the first or last page that cannot move goes DRAGGING(1)
                        // straight to IDLE(0) and lands here. A swipe that changes page passes
                        // through SETTLING(2) first, so it does not.
                        Intent intent = new Intent(ScreenSlidePagerActivity.this, MainActivity.class);
                        startActivity(intent);
                }
                // Saved only after the test, so the next call compares against this state and not
                // its own.
                lastPageState=state;
            }
        });
        Log.i("Log-SSPA","current item= "+String.valueOf(ScreenSlidePager.getCurrentItem()));
    }

    /**
     * Static, so the framework can recreate it with its no-argument constructor. All its data
     * comes from the arguments Bundle set in getItem.
     */
    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate a layout
            final View mView = inflater.inflate(R.layout.fragment_collection_object, container, false);
            // Arguments are expected to hold "object", set by PagerAdapter.getItem; a fragment
            // built any other way would have none.
            Bundle args = getArguments();
            final ImageView imageView = (ImageView) mView.findViewById(R.id.imageview);
            ConnectivityUtils.checkConnection(getActivity());

            final String url;
            final String url_webpage;
            final String commento;
            // "object" is 1-based, so position 0 is stored as 1 and reads row 0; the three fields
            // come from the same row.
            url=galleryItems[args.getInt("object")-1][0];
            url_webpage=galleryItems[args.getInt("object")-1][1];
            commento=galleryItems[args.getInt("object")-1][2];
            Log.i("Log-SSPA","url= "+url);
            Log.i("Log-SSPA","url_webpage= "+url_webpage);
            Log.i("Log-SSPA","commento= "+commento);
            // Picasso loads in the background. fit() sizes the request to the ImageView once it is
            // measured, torre_alfa1 is shown if loading fails, and the decoded image goes through
            // ResizeTransformation(20,20) before display.
            Picasso.get().load(url).fit().centerCrop().error(R.drawable.torre_alfa1).transform(new ResizeTransformation(20,20)).into(imageView);
            // An empty caption leaves the info button INVISIBLE, which still takes up its layout
            // space.
            if (!commento.isEmpty()) {
                FloatingActionButton info = (FloatingActionButton) mView.findViewById(R.id.floatingActionButton2);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("Log-SSPA", "onClick info");
                    // The dialog has a message and no buttons, so it closes only through the
                    // default cancel actions such as back or a tap outside.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(commento);
                    builder.create().show();
                    }
                });
            }else{
                FloatingActionButton info = (FloatingActionButton) mView.findViewById(R.id.floatingActionButton2);
                info.setVisibility(View.INVISIBLE);
            }
            // Rows whose second field is empty hide the link button. Any non-empty text is still
            // parsed as a URI when tapped.
            if (!url_webpage.isEmpty()) {
                FloatingActionButton b1 = (FloatingActionButton) mView.findViewById(R.id.floatingActionButton);
                b1.setVisibility(View.VISIBLE);
                b1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Log.i("Log-SSPA","onLongClick url");
                        // startActivity throws when no installed app can handle the URI; the catch
                        // only logs, so the tap does nothing.
                        try {
                            Intent myIntent = new Intent();
                            myIntent.setAction(Intent.ACTION_VIEW);
                            // CATEGORY_BROWSABLE limits the match to activities that declare they
                            // may be opened from a link.
                            myIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            myIntent.setData(Uri.parse(url_webpage));
                            startActivity(myIntent);
                        } catch (Exception e) {
                            Log.d("Log-SSPA", e.getMessage());
                            Log.i("Log-SSPA", "no link");
                        }
                    }
                });
            }else{
                FloatingActionButton b1 = (FloatingActionButton) mView.findViewById(R.id.floatingActionButton);
                b1.setVisibility(View.INVISIBLE);
           }
            return mView;
        }
    }

    // Adapter class
    private class PagerAdapter extends FragmentStatePagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Matches the number of rows, so positions run from 0 to pageCount − 1 and map onto
            // every row.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is built on every call. FragmentStatePagerAdapter drops and saves
            // off-screen pages and calls this again when it needs them, so a page's data lives
            // only in its arguments.
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            // Our object is just an integer:)
            args.putInt("object", position+1);
            fragment.setArguments(args);

            return fragment;
        }
    }
}
