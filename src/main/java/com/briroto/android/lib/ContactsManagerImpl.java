package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.GContactsListener;
import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Holds contacts providers and merges their people into one sorted list. Searches and invite
 * lookups made before that list exists are parked and fed once it arrives.
 */
class ContactsManagerImpl implements GContactsManager
{
    public ContactsManagerImpl()
    {
        //  Create other stuff
        m_people = null;
        m_providers = new GVector<GContactsProvider>();
        m_personLists = new GVector<GPersonListPrivate>();
        m_peopleHolders = new GVector<GPeopleHolder>();
    }

    @Override
    public void addProvider(GContactsProvider provider)
    {
        //  Add the provider to our list.
        m_providers.addElement(provider);

        //  Check to see if already started? Do that now.
        if (m_briroto != null)
        {
            // Only runs when the manager was already started; providers added before start() are
            // started there instead.
            provider.start(new ProviderListener(Helpers.wrapThis(this)), m_handler);
        }
    }

    @Override
    public void clearSearch()
    {
        //  Abort any PersonLists.
        int count = m_personLists.size();
        // Each list is aborted before the container is emptied, so no pending job keeps working
        // for a list that is no longer tracked.
        for (int i = 0; i < count; ++i)
        {
            //  Abort the PersonList first so any pending jobs are immediately cancelled
            GPersonListPrivate     cur = m_personLists.elementAt(i);
            cur.abort();
        }

        //  Clear the container for references.
        m_personLists.removeAllElements();
    }

        @Override
    public void clearLookup()
    {
        //  Drop all pending lookups.
        m_peopleHolders.removeAllElements();
    }

    @Override
    public void clear()
    {
        //  Clear searches and lookups.
        clearSearch();
        clearLookup();
    }

    @Override
    public void findPeopleForInvites(GArray<GInvite> invites, GEvent event)
    {
        //  Find people that match the specified invites.
        if (m_briroto == null)
        {
            return;
        }

        //  Create the task and add it to the appropriate holders.
        InviteMatchTask task = new InviteMatchTask(m_briroto, invites, event);
        // A non-null but empty people list means loading finished with nobody found, so the task
        // is dropped rather than parked.
        if (m_people != null)
        {
            //  Check to see if there are people in the list.
            if (m_people.length() > 0)
            {
                //  Give it the people.
                task.setPeople(m_people);

                //  Launch it.
                m_jobQueue.addJob(task);
            }
        }
        else
        {
            //  In case the people lists haven't fired yet, collect
            //  this list for later.
            m_peopleHolders.addElement(task);
        }
    }

    @Override
    public GPersonList getPersonList(String text, int types)
    {
        //  Nothing to do until started.
        if (m_briroto == null)
        {
            return null;
        }

        //  Create a list and store it.
        GPersonListPrivate list = new PersonList(m_briroto, m_jobQueue, text, types);
        // The list is tracked even before people exist, so updateSearches() can feed it later.
        m_personLists.addElement(list);

        //  Give it the people?
        if (m_people != null)
        {
            //  Search the people.
            list.search(m_people);
        }

        //  Return it.
        return list;
    }

    @Override
    public void abort(GPersonList _list)
    {
        //  Find the PersonList in question, abort it,
        //  and take it out of the list.
        GPersonListPrivate list = (GPersonListPrivate)_list;
        list.abort();
        // Aborted first, so the list stops even if it was not tracked here.
        m_personLists.removeElement(list);
    }

    @Override
    public void refresh()
    {
        //  Refresh all providers.
        int count = m_providers.length();
        for (int i = 0; i < count; ++i)
        {
            GContactsProvider provider = m_providers.at(i);
            provider.refresh();
        }
    }

    @Override
    public void setActive(boolean active)
    {
        //  Pass the active state on to all providers.
        int count = m_providers.length();
        for (int i = 0; i < count; ++i)
        {
            GContactsProvider provider = m_providers.at(i);
            provider.setActive(active);
        }
    }

    @Override
    public void start(GBriroto root)
    {
        //  Store root and handler.
        m_briroto = (GBrirotoPrivate)root;
        m_handler = root.getHandler();

        //  Create job queue.
        m_jobQueue = new JobQueueImpl(m_handler);
        // Two is passed as the queue start argument; merge jobs and invite matches share this
        // queue.
        m_jobQueue.start(2);

        //  Start providers.
        int count = m_providers.length();
        for (int i = 0; i < count; ++i)
        {
            GContactsProvider provider = m_providers.at(i);
            // Each provider gets its own listener, and every listener reports back to this
            // manager.
            provider.start(new ProviderListener(Helpers.wrapThis(this)), m_handler);
        }
    }

    @Override
    public void stop()
    {
        //  Clear.
        clear();

        //  Dump job queue.
        m_jobQueue.stop(true);
        // The queue is nulled, so any call that reaches m_jobQueue after stop() will throw.
        m_jobQueue = null;

        //  Stop providers.
        int count = m_providers.length();
        for (int i = 0; i < count; ++i)
        {
            GContactsProvider provider = m_providers.at(i);
            provider.stop();
        }

        //  Dump providers.
        m_providers.removeAllElements();

        //  Reset.
        m_people = null;
        m_handler = null;
        m_briroto = null;
    }

    /**
     * Examines a person's name information and attempts to come up
     * with either the first and last name, or if they don't have one,
     * the company name.
     */
    public static class NameComparator implements PersonComparator
    {
        /**
         * Order 2 compares full normalized names, order 1 prefers first names, and any other value
         * prefers last names.
         */
        public NameComparator(int sortOrder)
        {
            m_sortOrder = sortOrder;
        }

        @Override
        public int compare(GPerson p1, GPerson p2)
        {
            if (m_sortOrder == 2)
            {
                // safeStr keeps a null normalized name from failing the string compare.
                return Platform.compareStrings(Helpers.safeStr(p1.getNormalizedName()), Helpers.safeStr(p2.getNormalizedName()));
            }

            //  Extract the pieces we need to perform the comparison. Note
            //  that we use the first name first if that is the sort order,
            //  and the last name if that is the sort order.
            String lastName1 = (m_sortOrder == 1) ?
                                    p1.getNormalizedFirstName() :
                                    p1.getNormalizedLastName();
            if (null == lastName1)
            {
                // Falls back to the other name part, then to company, so that a person with only a
                // company still sorts.
                lastName1 = (m_sortOrder == 1) ?
                                    p1.getNormalizedLastName() :
                                    p1.getNormalizedFirstName();
                if (null == lastName1)
                {
                    lastName1 = p1.getNormalizedCompany();
                }
            }
            String lastName2 = (m_sortOrder == 1) ?
                                    p2.getNormalizedFirstName() :
                                    p2.getNormalizedLastName();
            if (null == lastName2)
            {
                lastName2 = (m_sortOrder == 1) ?
                                    p2.getNormalizedLastName() :
                                    p2.getNormalizedFirstName();
                if (null == lastName2)
                {
                    lastName2 = p2.getNormalizedCompany();
                }
            }

            if (lastName1 != null && lastName2 != null)
            {
                return Platform.compareStrings(lastName1, lastName2);
            }
            // A person with a key sorts before one with none; two people with no key compare
            // equal.
            if (lastName1 != null)
            {
                return -1;
            }
            if (lastName2 != null)
            {
                return 1;
            }

            return 0;
        }

        private int m_sortOrder;
    }

    private void loadPeople()
    {
        //  Check to see if now is the time.
        if (null == m_briroto)
        {
            return;
        }

        //  In order to speed up things, snag the number of providers and the
        //  image cache and then pass it off to another thread.
        PeopleLoadJob task = new PeopleLoadJob(Helpers.wrapThis(this), m_briroto.getImageCache());
        // The provider snapshot is taken in the job's constructor on this thread; the merge itself
        // runs on the queue.
        m_jobQueue.addJob(task);
    }

    /**
     * Searches are updated before lookups are distributed; distributePeople() then clears the
     * parked tasks.
     */
    private void onPeopleLoaded(GVector<GPerson> people)
    {
        //  Set the peopel.
        m_people = people;

        //  Update all PersonLists
        updateSearches();

        //  Distribute the people.
        distributePeople();
    }

    private void distributePeople()
    {
        //  Provide for anyone that was interested.
        if (m_people != null)
        {
            //  Check to see if there are people in the list.
            if (m_people.length() > 0)
            {
                //  Loop through all the jobs and launch.
                int count = m_peopleHolders.size();
                for (int i = 0; i < count; ++i)
                {
                    //  Give it the people.
                    GPeopleHolder holder = m_peopleHolders.elementAt(i);
                    holder.setPeople(m_people);

                    //  Launch it.
                    m_jobQueue.addJob((GJob) holder);
                }
            }

            //  Clear the structure.
            clearLookup();
        }
    }

    private void updateSearches()
    {
        //  Loop through all the PersonList instances and update them.
        if (m_people != null)
        {
            int count = m_personLists.size();
            for (int i = 0; i < count; ++i)
            {
                m_personLists.elementAt(i).search(m_people);
            }
        }
    }

    private static class ProviderListener implements GContactsListener
    {
        public ProviderListener(ContactsManagerImpl manager)
        {
            //  Just store the manager.
            m_manager = manager;
        }

        @Override
        public void contactsProviderUpdateComplete(GContactsProvider provider)
        {
            //  Check all the providers to see if they're done. If so,
            //  kick off the cross-linking.
            boolean done = true;
            // Loading starts only when every provider has reported people, so a provider whose
            // getPeople() is null holds up the merge.
            int count = m_manager.m_providers.length();
            for (int i = 0; i < count; ++i)
            {
                if (null == m_manager.m_providers.at(i).getPeople())
                {
                    done = false;
                }
            }

            //  Check to see if we matched everything.
            if (done)
            {
                m_manager.loadPeople();
            }
        }

        private ContactsManagerImpl     m_manager;
    }

    /**
     * Merges all providers' people, combining entries whose normalized names match.
     */
    private static class PeopleLoadJob extends BaseJob
    {
        public PeopleLoadJob(ContactsManagerImpl manager, GImageCache cache)
        {
            //  Save.
            m_manager = manager;
            m_imageCache = cache;

            //  First just extract all people.
            int count = manager.m_providers.length();
            m_providerPeople = new GVector<GVector<GPerson>>(count);
            int totalCount = 0;
            for (int i = 0; i < count; ++i)
            {
                GVector<GPerson> p = manager.m_providers.at(i).getPeople();
                m_providerPeople.addElement(p);
                // Requires every provider to have non-null people, which the listener checks
                // before this job is created.
                totalCount += p.length();
            }

            //  Create result array.
            m_mergedPeople = new GVector<GPerson>(totalCount);
            m_peopleByName = new GHashtable<String, GPerson>(totalCount);
        }

        @Override
        public boolean useHandler()
        {
            return true;
        }

        @Override
        public void onProcess()
        {
            //  Merge people.
            mergePeople();
        }

        @Override
        public void onComplete()
        {
            //  Deliver merged people.
            m_manager.onPeopleLoaded(m_mergedPeople);
        }

        @Override
        public void onAbort()
        {
        }

        private void mergePeople()
        {
            int count = m_providerPeople.length();
            for (int i = 0; i < count; ++i)
            {
                GVector<GPerson> inList = m_providerPeople.at(i);
                int inListSize = inList.size();
                for (int j = 0; j < inListSize; ++j)
                {
                    //  Get the person.
                    GPerson p = inList.elementAt(j);

                    //  Set the image cache so we can grab avatars.
                    GImagePrivate avatar = (GImagePrivate)p.getAvatar();
                    if (avatar != null)
                    {
                        avatar.attachCache(m_imageCache);
                    }

                    //  Check the person's name against the hash.
                    String normalizedPersonName = p.getNormalizedName();
                    if (normalizedPersonName != null)
                    {
                        GPerson dupPerson = m_peopleByName.get(normalizedPersonName);
                        if (dupPerson != null)
                        {
                            // A merged entry already covering 16 or more people takes no more, and
                            // any later duplicate is skipped entirely.
                            if (dupPerson.getSpan() >= 16)
                            {
                                continue;
                            }
                            // For example, three providers with "ann lee" give
                            // MergedPerson(MergedPerson(a,b),c) under one key.
                            p = new MergedPerson(dupPerson, p);
                        }

                        //  Add this person to the list of people to list as we search.
                        m_peopleByName.put(normalizedPersonName, p);
                    }
                    else
                    {
                        //  Just add it and move on.
                        m_mergedPeople.addElement(p);
                    }
                }
            }

            //  Add all people collected by name.
            Enumeration<String> keys = m_peopleByName.keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                GPerson p = m_peopleByName.get(key);
                m_mergedPeople.addElement(p);
            }

            //  Sort.
            m_mergedPeople.sort(new NameComparator(Platform.getContactsSortOrder()));
        }

        private ContactsManagerImpl                     m_manager;
        private GImageCache                             m_imageCache;
        private GHashtable<String, GPerson>             m_peopleByName;
        private GVector<GVector<GPerson>>               m_providerPeople;
        private GVector<GPerson>                        m_mergedPeople;
    }

    private interface PersonComparator extends Comparator<GPerson>{}

    private GBrirotoPrivate                             m_briroto;
    private GHandler                                    m_handler;
    private GJobQueue                                   m_jobQueue;
    private GVector<GContactsProvider>                  m_providers;
    private GVector<GPeopleHolder>                      m_peopleHolders;
    private GVector<GPerson>                            m_people;
    private GVector<GPersonListPrivate>                 m_personLists;
}
