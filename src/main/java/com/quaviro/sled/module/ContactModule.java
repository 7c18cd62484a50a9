/*
 * Registers the contact module by installing a new ContactApi in ModuleApiManager and adding four
 * search adapter factories to UnitySearchFragment, for users, groups, organisations and accounts,
 * with priorities 999, 998, 996 and 996.
 */
package com.quaviro.sled.module;

import com.quaviro.contact.search.ContactAccountSearchAdapter;
import com.quaviro.contact.search.ContactGroupSearchAdapter;
import com.quaviro.contact.search.ContactOrganSearchAdapter;
import com.quaviro.contact.search.ContactUserSearchAdapter;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.fragment.ISearchAdapterFactory;
import com.quaviro.sled.fragment.UnitySearchFragment;

public class ContactModule implements IModule {

    @Override
    public void setup() {
        ModuleApiManager.setContactApi(new ContactApi());
        // The factories hold no state and build a new adapter on every createSearchAdapter call.
        UnitySearchFragment.addSearchAdapterFactory(new ISearchAdapterFactory() {
            @Override
            protected int getPriority() {
                return 999;
            }

            @Override
            public ISearchAdapter createSearchAdapter() {
                return new ContactUserSearchAdapter();
            }
        });

        UnitySearchFragment.addSearchAdapterFactory(new ISearchAdapterFactory() {
            @Override
            protected int getPriority() {
                return 998;
            }

            @Override
            public ISearchAdapter createSearchAdapter() {
                return new ContactGroupSearchAdapter();
            }
        });

        UnitySearchFragment.addSearchAdapterFactory(new ISearchAdapterFactory() {
            @Override
            protected int getPriority() {
                return 996;
            }

            @Override
            public ISearchAdapter createSearchAdapter() {
                return new ContactOrganSearchAdapter();
            }
        });
        // This factory reuses 996, the same priority as the organisation factory, so the two tie
        // on priority.
        UnitySearchFragment.addSearchAdapterFactory(new ISearchAdapterFactory() {
            @Override
            protected int getPriority() {
                return 996;
            }

            @Override
            public ISearchAdapter createSearchAdapter() {
                return new ContactAccountSearchAdapter();
            }
        });
    }
}
