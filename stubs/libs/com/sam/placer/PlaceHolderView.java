// Stand-in for PlaceHolderView (com.sam.placer): a RecyclerView of plain holder objects. Each holder's class names
// its row layout with @Layout; on every bind its @View fields get the row's views and its @Position field the row's
// position, then its @Resolve method runs and its @Click methods are wired to their views. Rows stack vertically
// unless a layout manager is set.
package com.sam.placer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sam.placer.annotations.Click;
import com.sam.placer.annotations.Layout;
import com.sam.placer.annotations.Position;
import com.sam.placer.annotations.Resolve;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceHolderView extends RecyclerView {

    private final List<Object> resolvers = new ArrayList<>();
    private final ViewAdapter viewAdapter = new ViewAdapter();
    // RecyclerView.setLayoutManager detaches the shown rows through removeAllViews(); that must keep the holders.
    private boolean changingLayoutManager;

    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        setAdapter(viewAdapter);
    }

    public PlaceHolderView addView(Object resolver) {
        resolvers.add(resolver);
        viewAdapter.notifyItemInserted(resolvers.size() - 1);
        return this;
    }

    public void removeView(Object resolver) {
        int position = resolvers.indexOf(resolver);
        if (position >= 0) {
            removeView(position);
        }
    }

    /** Removes the row at this position; the rows after it are bound again with their new positions. */
    public void removeView(int position) {
        resolvers.remove(position);
        viewAdapter.notifyItemRemoved(position);
        viewAdapter.notifyItemRangeChanged(position, resolvers.size() - position);
    }

    @Override
    public void removeAllViews() {
        if (changingLayoutManager) {
            super.removeAllViews();
            return;
        }
        // Empties the rows, where ViewGroup.removeAllViews only detaches child views; a
        // layout-manager change still gets that detaching.
        resolvers.clear();
        viewAdapter.notifyDataSetChanged();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        changingLayoutManager = true;
        super.setLayoutManager(layout);
        changingLayoutManager = false;
    }

    /** Binds every row again, so each @Resolve runs again. */
    public void refresh() {
        viewAdapter.notifyDataSetChanged();
    }

    public ViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public class ViewAdapter extends Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return resolvers.size();
        }

        @Override
        public int getItemViewType(int position) {
            return Binding.of(resolvers.get(position).getClass()).layout;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder row, int position) {
            Object resolver = resolvers.get(position);
            Binding.of(resolver.getClass()).bind(resolver, row.itemView, position);
        }
    }

    /** The annotated members of one holder class, looked up once. */
    private static final class Binding {

        private static final Map<Class<?>, Binding> BINDINGS = new HashMap<>();

        final int layout;
        private final List<Field> views = new ArrayList<>();
        private final List<Field> positions = new ArrayList<>();
        private final List<Method> resolves = new ArrayList<>();
        private final List<Method> clicks = new ArrayList<>();

        static Binding of(Class<?> type) {
            Binding binding = BINDINGS.get(type);
            if (binding == null) {
                binding = new Binding(type);
                BINDINGS.put(type, binding);
            }
            return binding;
        }

        private Binding(Class<?> type) {
            Layout layoutAnnotation = type.getAnnotation(Layout.class);
            if (layoutAnnotation == null) {
                throw new IllegalArgumentException(type.getName() + " has no @Layout");
            }
            layout = layoutAnnotation.value();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(com.sam.placer.annotations.View.class)) {
                        views.add(field);
                    } else if (field.isAnnotationPresent(Position.class)) {
                        positions.add(field);
                    } else {
                        continue;
                    }
                    field.setAccessible(true);
                }
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Resolve.class)) {
                        resolves.add(method);
                    } else if (method.isAnnotationPresent(Click.class)) {
                        clicks.add(method);
                    } else {
                        continue;
                    }
                    method.setAccessible(true);
                }
            }
        }

        void bind(final Object resolver, View row, int position) {
            try {
                for (Field field : views) {
                    field.set(resolver, row.findViewById(field.getAnnotation(com.sam.placer.annotations.View.class).value()));
                }
                for (Field field : positions) {
                    field.setInt(resolver, position);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            for (Method method : resolves) {
                call(method, resolver);
            }
            for (final Method method : clicks) {
                View view = row.findViewById(method.getAnnotation(Click.class).value());
                if (view != null) {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            call(method, resolver);
                        }
                    });
                }
            }
        }

        private static void call(Method method, Object resolver) {
            try {
                method.invoke(resolver);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
