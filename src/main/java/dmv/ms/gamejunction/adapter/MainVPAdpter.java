/*
 * Supplies ViewPager pages for a list of App games, each page showing a title and thumbnail and
 * launching the game when tapped. instantiateItem builds a page and returns the page view itself
 * as its key. isViewFromObject matches keys by identity, and destroyItem removes that same view,
 * so all three must keep using the view as the key. OpenGameLink stores the game through
 * GameDBHelper and then starts GameActivity with the game's HTML5 URL.
 */
package dmv.ms.gamejunction.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import dmv.ms.gamejunction.GameActivity;
import dmv.ms.gamejunction.R;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.gamesnap.App;

import java.util.List;

public class MainVPAdpter extends PagerAdapter {

    private Context context;
    private List<App> productList;

    /**
     * Looked up again for every page, and used only inside instantiateItem.
     */
    private LayoutInflater inflater;

    // Constructor
    public MainVPAdpter(Context context, List<App> productList) {
        this.context = context;
        this.productList = productList;
    }

    // Returns the number of views
    @Override
    public int getCount() {
        return productList.size();
    }

    // This method should create the page for the given position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout root's own layout params are not applied. The
        // view is added to the pager's container just below.
        View view = inflater.inflate(R.layout.vp_model, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        TextView titleView = view.findViewById(R.id.textViewTitle);

        final App product = productList.get(position);

        titleView.setText(product.getTitle());
        Glide.with(context).load(product.getThumbnail()).thumbnail(0.5f).into(imageView);

        // The page must already be in the container when it is returned as the key. Index 0
        // inserts it before the container's existing children.
        container.addView(view, 0);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenGameLink(product);
            }
        });

        return view;
    }


    // Returns true if a page view is associated with a particular key object.
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // True only for the very view that instantiateItem returned.
        return view == o;
    }

    // Removes the page from the container for the given position.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view, so casting it back and removing it undoes the addView made in
        // instantiateItem.
        container.removeView((View) object);
    }


    /**
     * context must be an Activity, because the transition call at the end casts it.
     */
    private void OpenGameLink(App game) {

        GameDBHelper helper = new GameDBHelper(context);
        // The game is written through GameDBHelper before the launch, so it is stored even if the
        // launch fails.
        helper.insertOrReplace(game.getId(), game.getTitle(), game.getThumbnail(), game.getUrl_html5());

        try {

            // The URL reaches GameActivity under Meghraj.KEYGAMELINK. If starting the activity
            // throws, a chooser instead offers any app that can view the URL.
            Intent i = new Intent(context, GameActivity.class);
            i.putExtra(Meghraj.KEYGAMELINK, game.getUrl_html5());
            context.startActivity(i);

        } catch (Exception e) {

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(game.getUrl_html5()));
            Intent chooser = Intent.createChooser(intent, "Launch Game with");
            context.startActivity(chooser);
        }

        ((Activity) context).overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }


}
