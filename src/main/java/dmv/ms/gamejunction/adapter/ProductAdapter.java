package dmv.ms.gamejunction.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import dmv.ms.gamejunction.GameActivity;
import dmv.ms.gamejunction.R;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.dbhelper.GameDBHelper;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.util.AnimationUtil;

import java.util.List;

/**
 * Recently played games; tapping a card launches the game and the share button sends its link.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private Context context;
    private List<App> recentlyPlayedGames;
    private int prePosition = 0;


    // Constructor of the class
    public ProductAdapter(Context context, List<App> recentlyPlayedGames) {
        this.context = context;
        this.recentlyPlayedGames = recentlyPlayedGames;
    }

    // This method will be called when each product item is created one by one
    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_thumbnail, parent, false);
        return new ProductViewHolder(view);
    }

    // load itemview based on dynamic data
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // recentlyPlayedGames is held by reference, so changes to the caller's list need a notify
        // call to show up.
        final App game = recentlyPlayedGames.get(position);


        Glide.with(context)
                .load(game.getThumbnail())
                .thumbnail(0.5f)
                .into(holder.thumbnail);

        holder.title.setText(game.getTitle());

        // Same direction rule as the category list: forward scrolling slides one way, backward the
        // other.
        if (position >= prePosition) {
            AnimationUtil.animate(holder, true);
        } else {
            AnimationUtil.animate(holder, false);
        }

        prePosition = position;

    }


    // ProductViewHolder class to prepare each product item
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        ImageView thumbnail;
        ImageButton btnShare;

        public ProductViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.nameTextView);
            thumbnail = view.findViewById(R.id.imageView);
            btnShare = view.findViewById(R.id.btnShare);


            view.setOnClickListener(this);
            btnShare.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            // One listener serves both the card and the share button, told apart by which view was
            // clicked. A card that is being removed or rebound has no position; its tap is ignored.
            int position = this.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (view == itemView) {
                // Open the game on item click
                OpenGameLink(position);
            } else if (view == btnShare) {
                shareGame(position);
            }
        }
    }


    @Override
    // getItemCount() is called many times by RecyclerView system, and should always return total number
    // of items
    public int getItemCount() {
        return recentlyPlayedGames.size();
    }


    // Share the game link together with the app's store link
    private void shareGame(int position) {
        App game = recentlyPlayedGames.get(position);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, game.getTitle());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Meghraj.PLAY_URL_LINK + "\n\n" + game.getUrl_html5());
        context.startActivity(Intent.createChooser(intent, "Share Game Link"));
    }

    private void OpenGameLink(int position) {

        // onClick passes no NO_POSITION (-1) value, which would throw here.
        App game = recentlyPlayedGames.get(position);

        GameDBHelper helper = new GameDBHelper(context);
        // Playing the game again rewrites its row, so it stays in the recently played list.
        helper.insertOrReplace(game.getId(), game.getTitle(), game.getThumbnail(), game.getUrl_html5());

        // Increase No Of Play click on server.
        Meghraj.increaseNoOfPlay(context, game.getId());

        // Unlike MainVPAdpter, this path also posts a play count to the server before launching.
        try {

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
