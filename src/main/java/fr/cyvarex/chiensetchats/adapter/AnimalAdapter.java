/*
 * Binds a list of Animal objects to rows of the item_animal layout for a list or grid view.
 * getView reuses recycled rows, keeping their two child views in an AnimalHolder tag so
 * findViewById runs only when a row is first inflated. Each row shows the animal's name and either
 * its stored picture or a dog or cat placeholder.
 */
package fr.cyvarex.chiensetchats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.cyvarex.chiensetchats.R;
import fr.cyvarex.chiensetchats.commons.Utils;
import fr.cyvarex.chiensetchats.objects.Animal;

import java.util.ArrayList;

/**
 * adapter pour afficher la liste des animaux, avec leur photo ou une image par défaut selon le type.
 */
public class AnimalAdapter extends BaseAdapter {

    /**
     * Held as the same list the caller passed in, so getCount and getItem read its contents at the
     * time they are called.
     */
    private ArrayList<Animal> mAnimals;

    /**
     * Used to inflate rows and to read strings, drawables and the stored pictures.
     */
    private Context mContext;

    public AnimalAdapter(ArrayList<Animal> animals, Context context) {
        mAnimals = animals;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAnimals.size();
    }

    @Override
    public Animal getItem(int position) {
        return mAnimals.get(position);
    }

    /**
     * The row id is the animal's own id, so a row stays tied to its animal and not to its position
     * in the list.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnimalHolder holder;
        View view = convertView;
        Animal animal = getItem(position);
        // A null convertView means the list has no row to recycle, so one is inflated and its
        // holder is attached as the tag; a recycled row already carries that holder.
        if (view == null) {
            holder = new AnimalHolder();
            // Passing the parent with attach false gives the row the parent's layout parameters
            // while leaving it to the list to add the row itself.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_animal, parent, false);
            holder.img = (ImageView) view.findViewById(R.id.img);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (AnimalHolder) view.getTag();
        }

        holder.name.setText(animal.getName());
        // A stored image wins. Without one, only a type exactly equal to the dog string gets the
        // dog placeholder, and any other type gets the cat one.
        if (animal.getImage() != null) {
            holder.img.setImageBitmap(Utils.loadImageFromStorage(animal.getImage(), mContext.getApplicationContext()));
        } else if (animal.getType().equals(mContext.getResources().getString(R.string.dog))) {
            holder.img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_dog));
        } else {
            holder.img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_cat));
        }
        return view;
    }

    /**
     * Only the two child views are kept, so each recycled row skips the view lookups.
     */
    private class AnimalHolder {
        ImageView img;
        TextView name;
    }
}
