/*
 * Shows a list of App games as cards in a RecyclerView, each card with its thumbnail and title.
 * onCreateViewHolder inflates a card, onBindViewHolder fills it from the list and slides it in,
 * and a tap on a card goes through the holder's onClick to OpenGameLink, which opens
 * Meghraj.showGameDetail for that game. The list is kept by reference, so a caller that changes it
 * must notify the adapter itself.
 */
package dmv.ms.gamejunction.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import dmv.ms.gamejunction.R;
import dmv.ms.gamejunction.assentials.Meghraj;
import dmv.ms.gamejunction.gamesnap.App;
import dmv.ms.gamejunction.util.AnimationUtil;

import java.util.List;

public class CategoryGamesAdapter extends RecyclerView.Adapter<CategoryGamesAdapter.ProductViewHolder> {

    private Context context;
    private List<App> games;
    /**
     * Position of the card bound last, compared with the next bind to tell scrolling forward from
     * scrolling back.
     */
    private int prePosition = 0;


    // Constructor of the class
    public CategoryGamesAdapter(Context context, List<App> games) {
        this.context = context;
        this.games = games;
    }

    // This method will be called when each product item is created one by one
    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pager, parent, false);
        return new ProductViewHolder(view);
    }

    // load itemview based on dynamic data
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        App game = games.get(position);

        // thumbnail(0.5f) makes Glide show a half-size copy of the same image until the full one
        // has loaded.
        Glide.with(context).load(game.getThumbnail()).thumbnail(0.5f).into(holder.imageView);
        holder.tvName.setText(game.getTitle());

        // Animate the items of recyclerview
        if (position >= prePosition) {
            AnimationUtil.animateSliding(holder, true);
        } else {
            AnimationUtil.animateSliding(holder, false);
        }

        prePosition = position;
    }


    // ProductViewHolder class to prepare each product item
    class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageView;
        TextView tvName;

        public ProductViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            tvName = view.findViewById(R.id.nameTextView);

            // The holder itself listens for taps on the whole card.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the card's current place in the list, or -1 (NO_POSITION)
            // while the card is being removed or rebound.
            int pos = this.getAdapterPosition(); //Adapter Position
            OpenGameLink(pos);
        }
    }

    @Override
    // getItemCount() is called many times by RecyclerView system, and should always return total number
    // of items
    public int getItemCount() {
        return games.size();
    }

    private void OpenGameLink(int position) {


        // A position of -1 or past the end of the list makes games.get throw. The catch turns
        // that, and any exception thrown from showGameDetail, into a toast asking for a restart.
        try {
            App game = games.get(position);
            Meghraj.showGameDetail(context, game);
        } catch (Exception e) {
            Meghraj.shortToastMsg(context, "Please Restart the App.");
        }
    }

}
