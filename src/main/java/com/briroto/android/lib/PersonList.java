/*
 * Runs a contact search over a set of people on a job queue and holds the results for its
 * listeners. search aborts any running PersonSearchJob and queues a new one with the candidates,
 * the search text and the contact-type mask. The job matches people by name or contact details,
 * then on completion calls setPeopleFound and fires an event through the list. Each matched person
 * in the results is a copy that holds only the contacts that fit. The event-sink methods forward
 * to a CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PersonList implements GPersonListPrivate {


    /**
     * Job that scans the candidates once in onProcess and hands the collected results back to the
     * owning list in onComplete.
     */
    private static class PersonSearchJob extends BaseJob {
        /**
         * Used both as the initial capacity of the result vector and as the percentage reported on
         * completion; the scan itself adds results without any limit.
         */
        public  static final int   MAX_PEOPLE = 100;


        public PersonSearchJob(GBrirotoPrivate briroto, GPersonListPrivate listener, GVector<GPerson> candidates, String searchText, int typeMask) {
            // Set everything
            _briroto    = briroto;
            _listener   = listener;
            _candidates = candidates;
            _searchText = searchText;
            _typeMask   = typeMask;
            _results    = new GVector<GPerson>(MAX_PEOPLE);
        }

        @Override
        public void onProcess() {
            // The whole search runs here, and _results is filled in place as matches are found.
            matchPeople();
        }

        /**
         * Publishes _results with MAX_PEOPLE as the percentage, then fires event 65539 with detail
         * 1, passing the list as the object.
         */
        @Override
        public void onComplete() {
            // Update with the results
            _listener.setPeopleFound(_results, MAX_PEOPLE);

            // Notify the world that the list is complete
            _listener.eventsOccurred(_briroto, 65539, 1, _listener);
        }

        @Override
        public boolean useHandler() {
            return true;
        }


        ///////////////////////////////////////////////////////////////////////////
        // Person searching
        ///////////////////////////////////////////////////////////////////////////

        private void matchPeople() {
            // Initialize a few things that we'll need below
            if (!Helpers.isEmpty(_searchText)) {
                // Trimming happens only for non-empty text, so null text is never dereferenced.
                _searchText = _searchText.trim();
            }
            // When the search text is empty, all of these stay null and nameFits stays true below,
            // so every contact whose type is in the mask is returned.
            GArray<String> matchNames = null;
            int matchNamesCount = 0;
            String matchFull = null;
            String matchPhone = null;
            String matchEmail = null;
            String matchAddress = null;
            if (!Helpers.isEmpty(_searchText)) {
                matchFull = Person.getNormalizedName(_searchText);
                if (!Helpers.isEmpty(matchFull)) {
                    // Splitting on single spaces feeds the word-by-word fallback used when the
                    // whole phrase fails to match.
                    matchNames = Helpers.split(matchFull, " ");
                    matchNamesCount = matchNames.length();
                }
                matchEmail = ContactEmail.getNormalizedAddress(_searchText);
                // The phone pattern is the raw text with dashes, dots, spaces and parentheses
                // removed. For example, "(555) 123-4567" becomes "5551234567".
                matchPhone = _searchText.replace("-", "");
                matchPhone = matchPhone.replace(".", "");
                matchPhone = matchPhone.replace(" ", "");
                matchPhone = matchPhone.replace("(", "");
                matchPhone = matchPhone.replace(")", "");
                matchAddress = ContactPostal.getNormalizedAddress(_searchText);
            }

            // Now walk through the available candidates
            int peopleCount = _candidates.size();
            // The loop checks aborted on each candidate, so an abort stops the scan between
            // people, but a person already underway is finished first.
            for (int peopleIndex = 0; peopleIndex < peopleCount && !aborted; ++peopleIndex) {
                // First off, see if the name matches at all
                GPerson person = _candidates.elementAt(peopleIndex);
                String firstName;
                String lastName;
                String name;
                String company;
                boolean nameFits = true;
                // The whole normalized phrase is tested as a prefix of the first name, last name,
                // full name and then company, stopping at the first match.
                if (null != matchFull) {
                    // Initialize locals
                    nameFits = false;
                    firstName = person.getNormalizedFirstName();
                    lastName = person.getNormalizedLastName();
                    name = person.getNormalizedName();

                    // See if it makes sense
                    if (!Helpers.isEmpty(firstName)) { nameFits = firstName.startsWith(matchFull); }
                    if (!nameFits && !Helpers.isEmpty(lastName)) { nameFits = lastName.startsWith(matchFull); }
                    if (!nameFits && !Helpers.isEmpty(name)) { nameFits = name.startsWith(matchFull); }
                    if (!nameFits) {
                        company = person.getNormalizedCompany();
                        if (!Helpers.isEmpty(company)) { nameFits = company.startsWith(matchFull); }
                    }

                    // If we didn't find the phrase, then see if we can match
                    // each part of the search string separately
                    if (!nameFits && matchNamesCount > 1) {
                        // This fallback applies only when there are two or more words. Every word
                        // must be a prefix of the first or last name, and the first word that
                        // fails breaks out with nameFits false. For example, "jo sm" fits John
                        // Smith.
                        for (int partIndex = 0; partIndex < matchNamesCount; ++partIndex) {
                            String value = matchNames.at(partIndex);
                            nameFits = false;
                            if (!Helpers.isEmpty(firstName)) {
                                nameFits = firstName.startsWith(value);
                            }
                            if (!nameFits && !Helpers.isEmpty(lastName)) {
                                nameFits = lastName.startsWith(value);
                            }
                            if (!nameFits) {
                                break;
                            }
                        }
                    }
                }

                // Now walk through all the contacts for this person
                PersonLocal person2 = null;
                GArray<GContact> contacts = person.getContacts();
                int contactCount = contacts.length();
                for (int contactIndex = 0; contactIndex < contactCount; ++contactIndex) {
                    // See if the contact matches
                    GContact contact = contacts.at(contactIndex);
                    boolean contactFits = false;
                    int contactType = contact.getType();
                    // A contact is considered only when its type bit is in the mask; contacts of
                    // other types are never added, even when the name fits.
                    if ((_typeMask & contactType) != 0) {
                        // If the name didn't make sense, then see if the
                        // information in the contact matches
                        if (!nameFits) {
                            String address;
                            // With no name match, phone and e-mail contacts fit on a prefix match
                            // and postal contacts on a substring match. Any other type never fits.
                            switch (contactType) {
                                case 1: // phone
                                    address = contact.getNormalizedAddress();
                                    contactFits = Helpers.isEmpty(address) ? false : address.startsWith(matchPhone);
                                    break;
                                case 2: // e-mail
                                    address = contact.getNormalizedAddress();
                                    contactFits = Helpers.isEmpty(address) ? false : address.startsWith(matchEmail);
                                    break;
                                case 4: // postal
                                    address = contact.getNormalizedAddress();
                                    contactFits = Helpers.isEmpty(address) ? false : -1 != address.indexOf(matchAddress);
                                    break;
                            }
                        } else {
                            // A name match accepts every masked contact of the person without
                            // checking the contact's address.
                            contactFits = true;
                        }

                        // If it fits, then add it to the results
                        if (contactFits) {
                            // The copy is made on the first contact that fits, so each person
                            // appears at most once and people with no fitting contact are left
                            // out.
                            if (null == person2) {
                                person2 = PersonLocal.createPerson(person);
                                _results.addElement(person2);
                            }
                            person2.addContact(contact);
                        }
                    }
                }
            }
        }

        private GBrirotoPrivate                  _briroto;
        private GVector<GPerson>                 _candidates;
        private GPersonListPrivate               _listener;
        private String                           _searchText;
        private int                              _typeMask;
        private GVector<GPerson>                 _results;


    }


    @Override
    public void deriveContext(GEventSink sink) {
        _sink.deriveContext(sink);
    }


    /**
     * Until a search completes, getPeople returns an empty vector and getPercentage returns 0.
     */
    public PersonList(GBrirotoPrivate briroto, GJobQueue jobQueue, String searchText, int typeMask) {
        _briroto = briroto;
        _jobQueue = jobQueue;
        _searchText = searchText;
        _typeMask = typeMask;

        _people = new GVector<GPerson>();
        _percentage = 0;
        _sink = new CommonSink(Helpers.staticString("PersonList"));
    }

    @Override
    public void abort() {
        // The reference is dropped after aborting, so a second abort call does nothing.
        if (null != _searchJob) {
            _searchJob.abort();
            _searchJob = null;
        }
    }

    @Override
    public void search(GVector<GPerson> people) {
        // Make sure to abort the old search
        if (null != _searchJob) {
            // The old job is aborted but not removed from the queue here; its field is simply
            // replaced by the new job.
            _searchJob.abort();
        }

        // Set some locals
        _candidates = people;

        // Launch a new search
        _searchJob = new PersonSearchJob(_briroto, Helpers.wrapThis(this), _candidates, _searchText, _typeMask);
        // The job reads the caller's vector directly rather than a copy of it.
        _jobQueue.addJob(_searchJob);
    }

    @Override
    public void setPeopleFound(GVector<GPerson> people, int percentage) {
        // Replaces the results as a whole with the vector the job built.
        _people = people;
        _percentage = percentage;
    }

    @Override
    public GArray<GPerson> getPeople() {
        return _people;
    }

    @Override
    public int getPercentage() {
        return _percentage;
    }


    ///////////////////////////////////////////////////////////////////////////
    // GEventSink interface
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(GEventListener listener) {
        return _sink.addListener(listener);
    }
    @Override
    public boolean removeListener(GEventListener listener) {
        return _sink.removeListener(listener);
    }
    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventDetail, Object obj) {
        // Forwards the event with this list as the source, so listeners see the list rather than
        // the inner sink.
        _sink.eventsOccurred(Helpers.wrapThis(this), briroto, eventType, eventDetail, obj);
    }
    @Override
    public GArray<GEventListener> getListeners() {
        return _sink.getListeners();
    }
    @Override
    public void associateContext(long id, Object ctx) {
        _sink.associateContext(id, ctx);
    }
    @Override
    public Object getContext(long id) {
        return _sink.getContext(id);
    }
    @Override
    public boolean hasContext(long id) {
        return _sink.hasContext(id);
    }
    @Override
    public void clearContext(long id) {
        _sink.clearContext(id);
    }
    @Override
    public Enumeration<Long> getContextKeys() {
        return _sink.getContextKeys();
    }


    private GBrirotoPrivate                  _briroto;
    private GJobQueue                        _jobQueue;
    private GJob                             _searchJob;
    private GVector<GPerson>                 _candidates;
    private String                           _searchText;
    private int                              _typeMask;
    private GVector<GPerson>                 _people;
    private int                              _percentage;
    private CommonSink                       _sink;
}
