package oracle.goldengate.trail.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.goldengate.trail.tao.MetaDataImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores all of the current MetaData objects.  The
 * storage is responsible for obtaining the MetaData
 * from the source, storing it and making it available
 * to anyone who requests it.
 */
public class MetaDataStorage
{
   // Standard logger
   private static final Logger logger =
        LoggerFactory.getLogger(MetaDataStorage.class);

   // Listeners for firing events
   private List _listeners = new ArrayList();
   // Loaded MetaDataImage objects.
   private SortedMap _metaData = new TreeMap();
   // Optional source of the MetaData.
   private MetaDataProvider _provider = null;
   // Current list of MetaDataImage objects
   private List _images = null;

   /**
    * Default Constructor
    */
   public MetaDataStorage()
   {
      ;
   }

   /**
    * Constructor that sets up a MetaDataProvider.
    * @param provider MetaDataProvider
    */
   public MetaDataStorage(MetaDataProvider provider)
   {
      if (provider != null)
         logger.debug("MetaData storage created with "+provider.getClass().getName()+" provider");

      _provider = provider;
   }

   /**
    * Add a listener of this storage.
    * @param mdl MetaDataListener
    */
   public void addListener(MetaDataListener mdl)
   {
      _listeners.add(mdl);
   }

   /**
    * Calls the callback chosen by mode on every listener, in registration order. An unknown mode
    * calls nothing. This class only ever passes FIRE_ADDED.
    */
   private void _fireListeners(MetaDataImage mdi, int mode)
   {
      for (Iterator it = _listeners.iterator(); it.hasNext();)
      {
         MetaDataListener mdl = (MetaDataListener) it.next();

         if (mode == FIRE_ADDED)
            mdl.added(mdi);
         else
         if (mode == FIRE_UPDATED)
            mdl.updated(mdi);
         else
         if (mode == FIRE_DELETED)
            mdl.deleted(mdi);
      }
   }

   /**
    * Images are keyed by unparsed table path, so two images with the same path replace each other,
    * and the TreeMap keeps them sorted by that string. A null path cannot be used as a key,
    * because TreeMap's natural ordering throws NullPointerException.
    */
   private String _getKey(MetaDataImage meta)
   {
      return meta.getUnparsedTablePath();
   }

   /**
    * Method that retrieves the MetaData.  If the MetaData does not exist
    * in the current storage the source MetaData provider, if it exists,
    * is asked for the MetaData.  If it is found it will be stored in the
    * current storage and then returned.
    * @param attributes MetaDataImage that could have just attributes
    * set to find the MetaData.  This is needed if the MetaData needs
    * to be retrieved from the provider.
    * @return MetaDataImage that contains the MetaData requested.
    */
   public MetaDataImage retrieve(MetaDataImage attributes)
   {
      logger.debug("Retrieve MetaData: "+attributes);

      String key = _getKey(attributes);
      MetaDataImage meta = (MetaDataImage) _metaData.get(key);

      // The provider is asked only on a miss. An image already stored is returned as is, even if
      // the provider would now give a different one.
      if (meta == null &&
          _provider != null)
      {
         logger.debug("MetaData: "+meta+" not in store, requesting...");

         // Not stored so try to ask for it.
         meta = _provider.requestMetaData(attributes);
         if (meta != null)
         {
            logger.debug("...obtained MetaData from provider:\n"+meta);
            // Going through store invalidates the cached list and fires added, so listeners see a
            // provider fetch like any explicit store.
            store(meta);
         }
         else
            logger.info("MetaData: '"+meta+"' not in store, could not retrieve MetaData from provider");
      }

      return meta;
   }

   /**
    * Store the MetaData stored in the MetaDataImage passed in.
    * @param meta MetaDataImage containing the MetaData to store.
    */
   public void store(MetaDataImage meta)
   {
      // put replaces any image under the same key, but listeners are still told added, never
      // updated.
      _metaData.put(_getKey(meta), meta);
      // This must follow the put so that the next getImages rebuilds from a map that already holds
      // this image.
      _invalidateImages();
      _fireListeners(meta, FIRE_ADDED);

      logger.debug("Stored MetaData: "+meta);
   }

   /**
    * Set the current MetaDataProvider to the one passed in.
    * @param provider MetaDataProvider
    */
   public void setProvider(MetaDataProvider provider)
   {
      // Images already stored are kept. Only later misses go to the new provider, and null turns
      // provider lookups off.
      _provider = provider;
   }

   /**
    * Get the current MetaDataProvider
    * @return MetaDataProvider
    */
   public MetaDataProvider getProvider()
   {
      return _provider;
   }

   private void _invalidateImages()
   {
      _images = null;
   }

   /**
    * Get the current list of MetaDataImages
    * @return List
    */
   public List getImages()
   {
      // If there isn't a current list create a new one.
      if (_images == null)
      {
         // The list is rebuilt lazily after a store, with values in key order. The same list
         // object is handed out until the next store, so all callers share it.
         _images = new ArrayList();

         // Add each MetaDataImage to the list.
         for (Iterator it = _metaData.entrySet().iterator(); it.hasNext();)
            _images.add(((Map.Entry)it.next()).getValue());
      }

      return _images;
   }

   private static final int FIRE_ADDED   = 1;
   private static final int FIRE_UPDATED = 2;
   private static final int FIRE_DELETED = 3;
}
