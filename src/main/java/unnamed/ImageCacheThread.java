package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ImageCacheThread extends Thread {

    // Whether the in-memory index has been loaded from the RMS index record.
    private boolean indexLoaded = false;

    // Parallel arrays that together form the in-memory cache index.
    // cacheKeys[i]  = compound key (group << 16 | imageId) for the cached image at position i.
    // cachedImages[i] = decoded Frame for position i (only the first 3 positions have one).
    // cachedData[i]  = raw image bytes for position i.
    // cacheSlots[i]  = slot number in the "image_cache" RMS file for position i.
    private int[] cacheKeys    = new int[50];
    private Frame[] cachedImages = new Frame[3];
    private byte[][] cachedData = new byte[50][];
    private int[] cacheSlots   = new int[50];

    // Work queue for images of groups that have no dedicated cache.
    // The background thread drains this queue one entry per iteration.
    private Vector pendingRequests = new Vector();

    // Dedicated caches for the image groups.
    // p_image  = groups 5 and 6
    // s_image  = group 7
    // pet      = group 8
    private GroupImageCache pImageCache     = new GroupImageCache("p_image_cache",     "p_image_cache_index",     20, 30);
    private GroupImageCache sImageCache     = new GroupImageCache("s_image_cache",     "s_image_cache_index",     20, 30);
    private GroupImageCache petImageCache   = new GroupImageCache("pet_image_cache",   "pet_image_cache_index",   20, 30);

    // fly_image: group 9.
    private GroupImageCache flyImageCache   = new GroupImageCache("fly_image_cache",   "fly_image_cache_index",   20, 30);

    // Additional dedicated caches for sequence/light/frame data groups (19, 23, 21, 22).
    private GroupImageCache flySeqCache     = new GroupImageCache("fly_Seq_cache",          "fly_Seq_cache_index",          20, 30);
    private GroupImageCache flySequenceCache = new GroupImageCache("fly_Sequence_cache",    "fly_Sequence_cache_index",     20, 30);
    private GroupImageCache flyLightCache   = new GroupImageCache("fly_light_cache",      "fly_light_cache_index",      20, 30);
    private GroupImageCache flyLightFrameCache = new GroupImageCache("fly_light_frame_cache", "fly_light_frame_cache_index", 20, 30);

    // Disabled once an RMS write takes longer than 1.5 seconds.
    // Once set to false, the shared RMS image_cache file is no longer written by this session.
    private boolean fileCacheEnabled = true;

    // Adds an image to the appropriate internal queue but does NOT add it to the index directly.
    // The background thread later calls cacheImage() for entries of the pending queue.
    public final void addImage(int groupId, int imageId, byte[] data, Frame frame) {
        Object[] entry = new Object[]{new Integer(groupId), new Integer(imageId), data, frame};
        if (groupId == 5 || groupId == 6) {
            this.pImageCache.enqueue(entry);
        } else if (groupId == 7) {
            this.sImageCache.enqueue(entry);
        } else if (groupId == 8) {
            this.petImageCache.enqueue(entry);
        } else if (groupId == 9) {
            this.flyImageCache.enqueue(entry);
        } else if (groupId == 19) {
            this.flySeqCache.enqueue(entry);
        } else if (groupId == 21) {
            this.flyLightCache.enqueue(entry);
        } else if (groupId == 22) {
            this.flyLightFrameCache.enqueue(entry);
        } else if (groupId == 23) {
            this.flySequenceCache.enqueue(entry);
        } else {
            this.pendingRequests.addElement(entry);
        }
    }

    // Same as addImage; renderEntities passes an entity's image bytes as imageData.
    public final void addEntry(int groupId, int imageId, byte[] imageData, Frame frame) {
        this.addImage(groupId, imageId, imageData, frame);
    }

    // Same as getImage, under the name GameState.findDefinition uses (group first, then id).
    public final Frame lookup(short groupId, short imageId) {
        return this.getImage(groupId, imageId);
    }

    // Writes an image's raw bytes into the image_cache RMS file and adds it to the in-memory index.
    // This is the implementation called by the background thread (run()).
    // The key is computed as (groupId << 16) | imageId to uniquely identify any image.
    private synchronized void cacheImage(int groupId, int imageId, byte[] data, Frame frame) {
        // Load the index from RMS into memory if it has not been loaded yet.
        this.loadIndex();
        int key = groupId << 16 | imageId;
        if (key == 0) {
            return;
        }

        // If this image is already cached, do nothing.
        for (int i = 0; i < 50; ++i) {
            if (this.cacheKeys[i] == key) {
                return;
            }
        }

        int rmsSlot = -1;
        long startTime = GameClock.now();

        if (this.fileCacheEnabled) {
            if (this.cacheSlots[49] != 0) {
                // The last index entry is in use: pass its slot along with the data.
                rmsSlot = RecordSlotStore.store("image_cache", 50, this.cacheSlots[49], data);
            } else {
                // The last index entry is empty.
                rmsSlot = RecordSlotStore.store("image_cache", 50, -1, data);
            }
        }

        if (GameClock.now() - startTime > 1500L) {
            // The RMS write took longer than 1.5 seconds — disable the file-backed cache.
            this.fileCacheEnabled = false;
        }

        // Shift the entire in-memory index down by one slot to make room for the new entry at position 0.
        // The loop goes backwards (highest index first) to avoid overwriting data before it is copied.
        for (int i = 48; i >= 0; --i) {
            this.cacheKeys[i + 1] = this.cacheKeys[i];
            // cachedImages has only 3 slots.
            if (i < 2) {
                this.cachedImages[i + 1] = this.cachedImages[i];
            }
            if (i < 49) {
                this.cachedData[i + 1] = this.cachedData[i];
            }
            this.cacheSlots[i + 1] = this.cacheSlots[i];
        }

        // Store the new entry at the front of the index (most-recently-cached at index 0).
        this.cacheKeys[0] = key;
        this.cachedImages[0] = frame;
        this.cachedData[0] = data;
        this.cacheSlots[0] = rmsSlot;

        if (rmsSlot != -1) {
            // Serialize the in-memory index into a 400-byte array (50 entries * (4+4) bytes each).
            // Format per entry: [key (4 bytes)][rmsSlot (4 bytes)].
            byte[] index = new byte[400];
            int offset = 0;
            for (int i = 0; i < 50; ++i) {
                if (this.cacheSlots[i] > 0) {
                    // Write the compound key as a 4-byte integer.
                    Formulas.writeInt(index, offset, this.cacheKeys[i]);
                    offset += 4;
                    // Write the RMS slot number as a 4-byte integer.
                    Formulas.writeInt(index, offset, this.cacheSlots[i]);
                    offset += 4;
                } else {
                    // Empty slot: write two zero-value integers.
                    Formulas.writeInt(index, offset, 0);
                    offset += 4;
                    Formulas.writeInt(index, offset, 0);
                    offset += 4;
                }
            }
            // Overwrite the RMS index record with the updated index.
            GameState.writeRecord("image_cache_index", index);
        }
    }

    // Returns the raw byte data for a sequence (fly_Seq) image.
    // Delegates to the dedicated flySeqCache.
    public final synchronized byte[] getSeqData(int groupId, int imageId) {
        // Only group 19 (fly_Seq) is queued on this dedicated cache.
        return this.flySeqCache.getSeqBytes(groupId, imageId);
    }

    // Returns the raw byte data for a light-frame (fly_light_frame) image.
    // Delegates to the dedicated flyLightFrameCache.
    public final synchronized byte[] getLightFrameData(int groupId, int imageId) {
        // Only group 22 (fly_light_frame) is queued on this dedicated cache.
        return this.flyLightFrameCache.getLightFrameBytes(groupId, imageId);
    }

    // Returns the raw byte data for a sequence (fly_Sequence) image.
    // Delegates to the dedicated flySequenceCache.
    public final synchronized byte[] getSequenceData(int groupId, int imageId) {
        // Only group 23 (fly_Sequence) is queued on this dedicated cache.
        return this.flySequenceCache.getSequenceBytes(groupId, imageId);
    }

    // Returns a decoded Frame for the given group and image ID.
    // Routes to the appropriate dedicated cache for groups 5/6, 7, 8, 9, and 21;
    // all other groups fall through to loadImage() which searches the in-memory index.
    public final synchronized Frame getImage(int groupId, int imageId) {
        if (groupId == 5 || groupId == 6) {
            return this.pImageCache.getFrame(groupId, imageId);
        } else if (groupId == 7) {
            return this.sImageCache.getFrame(groupId, imageId);
        } else if (groupId == 8) {
            return this.petImageCache.getFrame(groupId, imageId);
        } else if (groupId == 9) {
            return this.flyImageCache.getFrame(groupId, imageId);
        } else if (groupId == 21) {
            // flyLightCache stores decoded Frames for group 21.
            return this.flyLightCache.getFrame(groupId, imageId);
        }
        return this.loadImage(groupId, imageId);
    }

    // Looks up the in-memory index for the requested image; if found, takes its data
    // and moves it to the front of the index (MRU promotion).
    // If the index misses, group 0 falls back to loading a local "/n{imageId}.pip" resource file.
    private Frame loadImage(int groupId, int imageId) {
        Frame image = null;
        this.loadIndex();
        int key = groupId << 16 | imageId;
        if (key == 0) {
            return null;
        }

        // Search the in-memory index for the key.
        for (int i = 0; i < 50; ++i) {
            if (this.cacheKeys[i] != key) {
                continue;
            }
            byte[] data = null;
            if (i < 50) {
                // Image bytes are held in memory — use directly.
                data = this.cachedData[i];
            } else {
                if (this.cacheSlots[i] <= 0) {
                    break;
                }
                // Read image bytes from the RMS file at the stored slot.
                data = RecordSlotStore.load("image_cache", this.cacheSlots[i]);
            }
            if (data != null) {
                if (i < 3 && this.cachedImages[i] != null) {
                    // This entry has a pre-decoded Frame in the in-memory cache.
                    image = this.cachedImages[i];
                } else {
                    // Decode the image from raw bytes.
                    try {
                        image = new Frame(new ByteArrayInputStream(data));
                    } catch (Exception e) {
                        return image;
                    }
                }
            }
            if (i >= 0) {
                // Move this entry to the front of the index (most-recently-used promotion).
                int slot = this.cacheSlots[i];
                for (int j = i - 1; j >= 0; --j) {
                    this.cacheKeys[j + 1] = this.cacheKeys[j];
                    if (j < 2) {
                        this.cachedImages[j + 1] = this.cachedImages[j];
                    }
                    if (j < 49) {
                        this.cachedData[j + 1] = this.cachedData[j];
                    }
                    this.cacheSlots[j + 1] = this.cacheSlots[j];
                }
                this.cacheKeys[0] = key;
                this.cachedImages[0] = image;
                this.cachedData[0] = data;
                this.cacheSlots[0] = slot;
            }
            break;
        }

        // If not found in the cache and this is group 0,
        // try loading a local file named "/n{imageId}.pip" from the application resources.
        if (image == null && groupId == 0) {
            try {
                String fileName = "/n" + imageId + ".pip";
                InputStream stream;
                if ((stream = this.getClass().getResourceAsStream(fileName)) != null) {
                    // Successfully opened the resource — create the Frame and close the stream.
                    image = new Frame(fileName);
                    stream.close();
                }
                if (image != null) {
                    // Queue the loaded local image so it is added to the cache.
                    this.addImage(0, imageId, image.rawData, image);
                }
            } catch (IOException e) {
                image = null;
            }
        }
        return image;
    }

    // Initializes the in-memory cache index from the image_cache_index RMS record.
    // Also loads the first 50 entries' raw data from RMS into cachedData,
    // and the first 3 entries' decoded Frames from cachedData into cachedImages.
    // Called lazily on first access; indexLoaded prevents re-initialization.
    private void loadIndex() {
        if (this.indexLoaded) {
            return;
        }

        // Read the serialized index from RMS: 50 entries * 2 ints * 4 bytes = 400 bytes.
        byte[] indexData = GameState.readRecord("image_cache_index");
        if (indexData != null && indexData.length == 400) {
            // Deserialize each entry: [key (4 bytes)][slot (4 bytes)].
            int offset = 0;
            for (int i = 0; i < 50; ++i) {
                this.cacheKeys[i] = Formulas.readInt(indexData, offset);
                offset += 4;
                this.cacheSlots[i] = Formulas.readInt(indexData, offset);
                offset += 4;
            }
        }

        // Load raw bytes for each valid entry from the RMS image_cache file.
        for (int i = 0; i < 50 && this.cacheKeys[i] != 0; ++i) {
            this.cachedData[i] = RecordSlotStore.load("image_cache", this.cacheSlots[i]);
        }

        // Decode the first 3 entries into Frame objects for immediate rendering.
        for (int i = 0; i < 3 && this.cacheKeys[i] != 0; ++i) {
            try {
                this.cachedImages[i] = new Frame(new ByteArrayInputStream(this.cachedData[i]));
            } catch (Exception e) {
                // Ignore decode errors — an individual failed decode should not halt the loop.
            }
        }

        this.indexLoaded = true;
    }

    // Main background loop. Each iteration:
    // 1. Processes all 8 dedicated caches, then handles one pending request if there is one.
    // 2. Sleeps 100ms when no pending request was handled.
    public final void run() {
        while (!Display2.exiting) {
            try {
                this.pImageCache.process();
            } catch (Exception e) {
                // Exceptions are ignored so the loop keeps running.
            }
            try {
                this.sImageCache.process();
            } catch (Exception e) {
            }
            try {
                this.petImageCache.process();
            } catch (Exception e) {
            }
            try {
                this.flyImageCache.process();
            } catch (Exception e) {
            }
            try {
                // Each dedicated cache has its own try so one failed call does not skip the next.
                this.flySeqCache.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.flyLightCache.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.flySequenceCache.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.flyLightFrameCache.process();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Object[] entry = null;

                // Dequeue the next pending request under the vector lock.
                synchronized (this.pendingRequests) {
                    if (this.pendingRequests.size() > 0) {
                        entry = (Object[])this.pendingRequests.elementAt(0);
                        this.pendingRequests.removeElementAt(0);
                    }
                }

                if (entry != null) {
                    if (entry[3] == null) {
                        // No decoded Frame: only the raw bytes are cached.
                        this.cacheImage(((Integer)entry[0]).intValue(), ((Integer)entry[1]).intValue(), (byte[])entry[2], null);
                        continue;
                    } else {
                        // Decoded Frame provided: store both.
                        this.cacheImage(((Integer)entry[0]).intValue(), ((Integer)entry[1]).intValue(), (byte[])entry[2], (Frame)entry[3]);
                        continue;
                    }
                }
            } catch (Exception e) {
            }
            try {
                // Sleep 100ms between iterations.
                Thread.sleep(100L);
            } catch (Exception e) {}
        }
    }
}
