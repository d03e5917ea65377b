/*
 * Drives the home list as a list of rows, each row a horizontal strip of game cards. Rows are
 * appended one at a time through addSnap, which announces only the new position so existing rows
 * are not rebound.
 */
package dmv.ms.gamejunction.gamesnap;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dmv.ms.gamejunction.adapter.CategoryGamesAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Home list: each snap is a horizontal row of game cards (CategoryGamesAdapter).
 */
public class SnapAdapter extends RecyclerView.Adapter<SnapAdapter.SnapViewHolder> {

    private Context context;
    private List<Snap> snaps = new ArrayList<>();

    public SnapAdapter(Context context) {
        this.context = context;
    }

    public void addSnap(Snap snap) {
        snaps.add(snap);
        notifyItemInserted(snaps.size() - 1);
    }

    @NonNull
    @Override
    public SnapViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each row view is a bare RecyclerView made in code rather than inflated, so the holder's
        // item view is the inner list itself; MainWindowTest relies on that cast to reach the
        // cards.
        RecyclerView recyclerView = new RecyclerView(parent.getContext());
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return new SnapViewHolder(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull SnapViewHolder holder, int position) {
        // A new card adapter is set on every bind, so a recycled row never keeps the previous
        // row's games.
        holder.games.setAdapter(new CategoryGamesAdapter(context, snaps.get(position).getApps()));
    }

    @Override
    public int getItemCount() {
        return snaps.size();
    }

    class SnapViewHolder extends RecyclerView.ViewHolder {

        RecyclerView games;

        SnapViewHolder(RecyclerView games) {
            super(games);
            this.games = games;
        }
    }
}
