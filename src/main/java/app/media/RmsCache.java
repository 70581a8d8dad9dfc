package app.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implementación basada en registros RMS para almacenamiento en los bloques.
 */
public class RmsCache implements CacheStore {

	/**
	 * Estados válidos para el índice.
	 * @see #stateFlag
	 */
	final static byte INDEX_INVALID = 0, INDEX_VALID = 1;

	/**
	 * Versión actual de almacenes.
	 */
	private static byte[] versionMarker = new byte[]{1, 1, 0};

	/**
	 * deleteAllStores removes all of these except VERSIONMRS, so the version record survives a
	 * reset.
	 */
	private static final String VERSIONMRS = "rs-version.inf";
	private static final String STATEMRS = "rs-state.idx";
	private static final String BLOCKINFOMRS = "BLOCKS";
	private static final String RESOURCESMRS = "RESOURCES";
	private static final String STATEINDEXMRS = "STATE-INDEX";
	private static final String FILTERSTATEMRS = "FILTER";

	private CacheManager owner;

	/** Tabla que indexa {@code uri : [block, recordId]}. */
	private Hashtable index;

	/**
	 * Most recently used store first, holding at most maxOpenStores entries.
	 */
	private LinkedSeq openStores = new LinkedSeq();

	/**
	 * This counts bytes across all block stores, overheads included, and is compared against
	 * maxStoreSize.
	 */
	private int totalSize;

	/**
	 * El estado del índice. El estado de indexado persistente puede ser en dos
	 * estados que indicarán su validez: {@code INDEX_INVALID}, inválido, por
	 * tanto el índice no es válido y debe ser reindexado desde cero, por el
	 * contrario, {@code INDEX_VALID} indica que el índice es válido y puede ser
	 * restaurado desde el almacén de estado.
	 */
	private byte stateFlag = INDEX_INVALID;

	/** Límite tamaño de almacén. */
	private int maxStoreSize = 2 * 1024 * 1024;
	/** Límite tamaño de registro. */
	private int maxRecordSize = 0;
	/** Espacio RMS reservado. */
	private int reservedSize = 0;
	/** Cabeceras y overhead para un registro. */
	private int overheadRecord = 0;
	/** Cabeceras y overhead para un almacén. */
	private int overheadStore = 0;
	private int maxOpenStores = 10;
	private boolean avoidCloseStores = false;
	/** ¿Si se invalida estado eliminar los bytes de estado? */
	private boolean removeStateOnInvalidate = false;

	RmsCache() {}

	/**
	 * Configura la implementación a partir de los parámetros y de las
	 * propiedades {@code cache.rms.*} de la configuración.
	 * @param params Parámetros de configuración esperados: el primer elemento,
	 * referencia a {@code CacheManager}
	 */
	public final void initialize(Object[] params) {
		// params[0] must be the CacheManager. The index is replaced here, so this runs before
		// open.
		owner = (CacheManager)params[0];
		index = new Hashtable();
		// configurar propiedades
		AppConfig config = AppConfig.getInstance();
		// Each property overrides its default only when present.
		if(config.containsKey("cache.rms.maxStoreSize"))
			maxStoreSize = config.getInt("cache.rms.maxStoreSize");
		if(config.containsKey("cache.rms.maxRecordSize"))
			maxRecordSize = config.getInt("cache.rms.maxRecordSize");
		if(config.containsKey("cache.rms.reservedSize"))
			reservedSize = config.getInt("cache.rms.reservedSize");
		if(config.containsKey("cache.rms.overheadRecord"))
			overheadRecord = config.getInt("cache.rms.overheadRecord");
		if(config.containsKey("cache.rms.overheadStore"))
			overheadStore = config.getInt("cache.rms.overheadStore");
		if(config.containsKey("cache.rms.maxOpenStores"))
			maxOpenStores = config.getInt("cache.rms.maxOpenStores");
		if(config.containsKey("cache.rms.avoidCloseStores"))
			avoidCloseStores = config.getBoolean("cache.rms.avoidCloseStores");
		// The key name differs from the field name, and the config must use the key as written.
		if(config.containsKey("cache.rms.removeRSSOnInvalidate"))
			removeStateOnInvalidate = config.getBoolean("cache.rms.removeRSSOnInvalidate");
	}

	/**
	 * Inicializa el almacenamiento RMS.
	 */
	public final synchronized void open() throws ChainedException {
		// si la carga falla, destruir los almacenes y volver a cargar
		try {
			// Any error collected while loading ends here, even one unreadable record or an
			// unreadable saved index. Every cache store is then deleted, the owner is cleared, and
			// loading runs once more on empty storage. A second failure propagates.
			loadStores();
		} catch(Throwable eof) {
			deleteAllStores();
			owner.clear();
			loadStores();
		}
	}

	/**
	 * Lee los almacenes y registros preservados e indexa su contenido.
	 * @see #loadState()
	 */
	private void loadStores() throws ChainedException {
		/* ==========
		 * Proceso de inicialización.
		 * ========== */
		boolean restoreState;
		int count = 0;
		byte[] buffer;
		String blockName;

		// cadena de excepciones
		ChainedException errors = null;

		/* ==========
		 * 1. Comprobación de la versión de formato RMS.
		 * ========== */

		// verificar compatibilidad de RMS
		RecordStore versionStore = null;
		buffer = new byte[]{0,0,0};
		try {
			versionStore = RecordStore.openRecordStore(VERSIONMRS, true);
			int versionRecord = 0;
			// versionRecord becomes 1 only when the store already holds a record, because the
			// increment sits after the short-circuit test. That choice selects setRecord over
			// addRecord below.
			if(versionStore.getNumRecords() > 0 && (buffer = versionStore.getRecord(++versionRecord)) != null && buffer.length == 3) {
				// versión registrada válida
			} else {
				buffer = new byte[]{0,0,0};
			}
			// Any stored marker other than exactly versionMarker, a missing record included, wipes
			// all cache stores before anything is read.
			if(buffer[0] != versionMarker[0]
				|| buffer[1] != versionMarker[1]
				|| buffer[2] != versionMarker[2]) {
				// compatibilidad - reescribir almacenes
				deleteAllStores();
				if(versionRecord > 0)
					versionStore.setRecord(versionRecord, versionMarker, 0, versionMarker.length);
				else
					versionStore.addRecord(versionMarker, 0, versionMarker.length);
			}
		} catch(RecordStoreException nf) {
			// continuar sin comprobar la versión
		} finally {
			if(versionStore != null)
				try {versionStore.closeRecordStore();} catch(RecordStoreException ree) {}
		}

		/* ============
		 * 2. Proceso de lectura de datos
		 * ============ */

		// 2.1. Cargar estado del índice
		restoreState = hasSavedState();

		// 2.2. Indexar registros
		String[] names = RecordStore.listRecordStores();
		if(names != null) {
			for(int j = 0; j < names.length; j++) {
				if(names[j].endsWith(".blk")) {
					// derivar nombre del bloque
					blockName = names[j].substring(0,names[j].length() - 4);
					RecordEnumeration records = null;
					try {
						RecordStore store = getBlockStore(blockName);
						count++;
						// getSize counts the whole store, so the block info record is taken off.
						// Its 12 chars take 2 bytes each and its boolean takes 1 byte, which gives
						// 25 bytes.
						totalSize += store.getSize() - (25 + overheadRecord);
						// cargar información del bloque: (release, complete)
						if(store.getNumRecords() > 0) {
							buffer = store.getRecord(1);
							ItemList blk = new ItemList();
							try {
								DataInputStream dis = new DataInputStream(new java.io.ByteArrayInputStream(buffer));
								char[] release = new char[12];
								for(int n = 0; n < release.length; n++) {
									release[n] = dis.readChar();
								}
								blk.release = new String(release).trim();
								blk.complete = dis.readBoolean();
								// The default block is not handed to the owner.
								if(!"default".equals(blockName))
									owner.putBlock(blockName, blk);
							} catch(java.io.IOException ioe) {
								ChainedException ce = new ChainedException("Error I/O leyendo información de bloque "
									+ blockName + ": " + ioe, ioe);
								// Errors are chained newest first through next.
								if(errors != null)
									ce.next = errors;
								errors = ce;
								// After its info fails to decode, the block's records are not
								// indexed. The error is still reported at the end, which sends
								// open() into its reset path.
								continue;
							} 
							// indexar registros
							if(!restoreState) {
								// Records are enumerated only when no valid state was saved.
								// Otherwise loadState fills the index after all blocks are known.
								records = store.enumerateRecords(null, null, false);
								while(records.hasNextElement()) {
									// Record 1 always holds the block info written by createBlock,
									// so data records start at id 2.
									int recordId = records.nextRecordId();
									// saltar el primer registro => información del bloque
									if(recordId == 1) continue;
									// cargar registro y generar entrada
									try {
										buffer = store.getRecord(recordId);
										CacheRecord e = new CacheRecord();
										e.fromBytes(buffer);
										index.put(e.uri, new IndexedEntry(blockName, recordId));
										owner.recordEntry(e);
									} catch(Exception rex) {
										ChainedException ce = new ChainedException("Error RMS procesando registro "
											+ recordId + ": " + rex, rex);
										// cadena de excepciones
										if(errors != null)
											ce.next = errors;
										errors = ce;
									}
								} // while
							} // if
						} // if(store num records > 0)
					} catch(RecordStoreException rse) {
						ChainedException ce = new ChainedException("Error RMS procesando almacén del bloque \""
							+ blockName + "\" : " + rse, rse);
						// cadena de excepciones
						if(errors != null)
							ce.next = errors;
						errors = ce;
						continue;
					} finally {
						if(records != null) records.destroy();
					}
				}
			} // for j
		} // names != null
		// crear el bloque por defecto si no existe ningún bloque
		if(count == 0) {
			// This ensures a block store exists. put can only write into an existing store, since
			// getBlockStore never creates one.
			createBlock("default", "0", false);
		}
		// leer información de estado guardado -después- de haber cargado
		// información de bloques
		if(restoreState && !loadState()) {
			// sin índice los registros quedan inaccesibles: open() reconstruye
			stateFlag = INDEX_INVALID;
			throw new ChainedException("Error leyendo el estado del índice");
		}
		// relanzar resultado
		if(errors != null) throw errors;
	}

	/**
	 * Destruye todos los almacenes relacionados con la implementación. Esta
	 * función se debe ejecutar únicamente cuando se detecta posible corrupción
	 * de RMS, o cuando es conveniente reinicializarlo.
	 */
	private void deleteAllStores() {
		// RMS will not delete a store this MIDlet still has open, so the open ones are closed
		// first.
		closeAllStores();
		String[] stores = RecordStore.listRecordStores();
		if(stores != null) {
			for(int i = 0; i < stores.length; i++) {
				// The version store and stores with other names survive, and failures to delete
				// are ignored.
				if(stores[i].endsWith(".blk") || stores[i].equals(STATEMRS)
					|| stores[i].equals(FILTERSTATEMRS)
					|| stores[i].equals(BLOCKINFOMRS)
					|| stores[i].equals(RESOURCESMRS)
					|| stores[i].equals(STATEINDEXMRS)) {
					try {
						RecordStore.deleteRecordStore(stores[i]);
					}catch(RecordStoreException rse){
					}
				}
			} // for,i
		} // stores != null
	}

	/**
	 * Proceso final.
	 */
	public final synchronized void flush() {
		// registrar último estado del índice de recursos
		if(stateFlag == INDEX_INVALID)
			saveState();
		// cerrar almacenes
		if(!avoidCloseStores) closeAllStores();
	}

	/**
	 * Almacena la entrada Especificada.
	 * @param record CacheRecord a almacenar.
	 */
	public final synchronized void put(CacheRecord record) throws ChainedException {
		// The saved index is marked invalid before anything is written. If the application stops
		// before the next saveState, the next open reindexes the blocks instead of trusting a
		// stale state.
		clearState();
		ChainedException error;
		RecordStore store;
		byte[] buffer;
		try{ buffer = record.toBytes(); }catch(IOException ex){
			error = new ChainedException("Error I/O al serializar los datos de la entrada: " + record, ex);
			throw error;
		}
		try {
			// tamaño en RM para el registro
			int storeSize = buffer.length + overheadRecord;
			IndexedEntry e;
			int available, existingSize = 0; // espacio disponible, tamaño del registro existente
			if((e = (IndexedEntry)index.get(record.uri)) != null) {
				// indexado - comprobar si el recurso existe en un bloque diferente
				existingSize = (store = getBlockStore(e.block)).getRecordSize(e.recordId) + overheadRecord;
				// Moving a uri to another block deletes the old record and counts its space as
				// freed. Setting e to null sends the write to addRecord.
				if(!e.block.equals(record.block)) {
					// reciclar: cambio de bloque
					store.deleteRecord(e.recordId);
					index.remove(record.uri);
					totalSize -= existingSize; existingSize = 0;
					e = null; // indicar recurso en otro bloque
				}
			} // e == null
			boolean retry = false;
			do {
				store = getBlockStore(record.block);
				// Comprobar tamaños.
				if(maxStoreSize != 0 && totalSize + buffer.length
					> maxStoreSize) {
					// A maxStoreSize or maxRecordSize of 0 means no limit.
					error = new ChainedException("Límite de tamaño de almacenamiento excedido ("
						+ (totalSize + buffer.length) + " > " + maxStoreSize
						+ "), recurso: " + record.uri);
					error.code = 1; // causa, tamaño excedido
					throw error;
				} else if(maxRecordSize != 0 && buffer.length > maxRecordSize) {
					error = new ChainedException("Límite de tamaño de registro excedido ("
						+ buffer.length + " > " + maxRecordSize
						+ "), recurso: " + record.uri);
					error.code = 3; // causa, tamaño máximo de registro excedido
					throw error;
				}
				// Comprobar espacio disponible y espacio reservado.
				if(storeSize > (available = store.getSizeAvailable()) - existingSize - reservedSize) {
					error = new ChainedException("Espacio insuficiente (" + storeSize + "/"
						+ (available - existingSize - reservedSize) + ") para almacenar el recurso: "
						+ record.uri);
					error.code = 1; // causa, tamaño excedido
					throw error;
				}
				// almacenar
				try {
					if(e == null) {
						int rid = store.addRecord(buffer, 0, buffer.length); // id, start at 1
						index.put(record.uri, new IndexedEntry(record.block, rid));
					} else
						store.setRecord(e.recordId, buffer, 0, buffer.length);
					// existingSize is 0 for new records, so only updates net out. With
					// overheadRecord 16, replacing 100 bytes by 150 adds 166 - 116 = 50.
					totalSize += (storeSize - existingSize); // sustraer recuperación
					retry = false;
				} catch(RecordStoreFullException full) {
					// Reintentar la operación una segunda vez tras reabrir el
					// almacén del bloque.
					if(retry) {
						error = new ChainedException("Error crítico de espacio insuficiente ("
							+ (available) + ") almacenando recurso: " + record.uri);
						error.code = 1; // causa, tamaño excedido
						throw error;
					} else {
						// reabrir el almacén solo si se permite cerrar almacenes
						if(!avoidCloseStores)
							store = reopenBlockStore(record.block);
						// There is only one retry: a second RecordStoreFullException is thrown
						// with code 1. With avoidCloseStores set, the retry uses the same open
						// store.
						retry = true; // reintentar
					} 
				}
			} while(retry);
		} catch(RecordStoreException rse) {
			error = new ChainedException("Error RMS almacenando recurso " + record.uri + ": " + rse, rse);
			throw error;
		}
	} // method

	/**
	 * Retorna la unidad referenciada.
	 * @param uri Id de la entrada.
	 * @return Registro de resource cacheado.
	 */
	public final synchronized CacheRecord get(String uri) throws ChainedException {
		CacheRecord record = null;
		ChainedException ce;
		try {
			IndexedEntry e = (IndexedEntry)index.get(uri);
			if(e != null) {
				RecordStore store = getBlockStore(e.block);
				byte[] buffer = store.getRecord(e.recordId);
				record = new CacheRecord();
				record.fromBytes(buffer);
			}
		} catch(IOException ex) {
			ce = new ChainedException(
				"Error I/O recuperando recurso " + uri + ": " + ex, ex);
			throw ce;
		} catch(RecordStoreException ex) {
			ce = new ChainedException(
				"Error RMS recuperando recurso " + uri + ": " + ex, ex);
			throw ce;
		}
		return record;
	}
	
	public final synchronized CacheRecord take(String uri) throws ChainedException {
		return removeEntry(uri, true);
	}

	/**
	 * Elimina y retorna el recurso identificado mediante el argumento {@code
	 * uri}.
	 * @param uri Id de la entrada.
	 * @param reopen Reabrir el almacén del bloque tras eliminar el registro.
	 * @return Registro de resource cacheado, o {@code null} si no existe
	 * entrada.
	 */
	public final synchronized CacheRecord removeEntry(String uri, boolean reopen) throws ChainedException {
		// As in put, the saved index is invalidated before anything is deleted.
		clearState();
		CacheRecord record = null;
		RecordStore store;
		byte[] buffer;
		IndexedEntry e = null;
		ChainedException ce;
		try {
			if((e = (IndexedEntry)index.get(uri)) != null) {
				// el espacio debe quedar inmediatamente disponible
				store = getBlockStore(e.block);
				// The record is read before deletion, both to return it and to measure the space
				// it frees.
				buffer = store.getRecord(e.recordId);
				int recordSize = buffer.length + overheadRecord;
				store.deleteRecord(e.recordId);
				// eliminar registro del índice
				index.remove(uri);
				totalSize -= recordSize;
				record = new CacheRecord();
				// By now the record is already deleted and removed from the index, so a decode
				// failure loses it.
				try { record.fromBytes(buffer); }catch(IOException ex){
					ce = new ChainedException(
						"Error I/O recuperando " + uri + ": " + ex);
					throw ce;
				}
				// The block to reopen is taken from the decoded record.
				if(!avoidCloseStores && reopen) {
					// reabrir el almacén del bloque
					store = reopenBlockStore(record.block);
				}
			}
		} catch(RecordStoreException re) {
			ce = new ChainedException("Error RMS recuperando recurso " + uri + ": " + re, re);
			throw ce;
		}
		return record;
	}

	/**
	 * Elimina todos los recursos almacenados en el sistema.
	 */
	public final synchronized void clear() throws ChainedException {
		clearState();
		ChainedException ex = null;
		String[] stores = RecordStore.listRecordStores();
		String blockName;
		for(int i = 0; i < stores.length; i++) {
			if(stores[i].endsWith(".blk")) {
				blockName = stores[i].substring(0,stores[i].length()-4);
				try {
					// Every .blk store is deleted, the default block included, and it is recreated
					// below. A failed block does not stop the others, and the index is cleared
					// regardless.
					deleteBlock(blockName);
				} catch(ChainedException cex) {
					if(ex != null)
						cex.next = ex;
					ex = cex;
				}
			}
		}
		index.clear();
		// createBlock adds overheadStore on top of this zero.
		totalSize = 0;
		// crear almacén para el bloque por defecto
		createBlock("default", "0", false);
		// relanzar los errores de los bloques no eliminados
		if(ex != null) throw ex;
	}

	/**
	 * Comprueba la existencia de un identificador en el sistema.
	 */
	public final synchronized boolean contains(String uri) {
		return index.containsKey(uri);
	}

	/**
	 * Retorna el número de bytes libres de un almacén de datos.
	 * @param blockName Nombre del bloque.
	 * @param cerrar Cerrar almacén previamente para obtener datos absolutos.
	 * @return Bytes libres o -1 en caso de error.
	 */
	public final int getAvailableSize(String blockName, boolean cerrar) {
		try{
			// Closing first makes the reopened store report its current free space. With
			// avoidCloseStores set, the open store is asked as it is.
			if(cerrar && !avoidCloseStores) {
				closeBlockStore(blockName);
			}
			RecordStore store = getBlockStore(blockName);
			int available = store.getSizeAvailable() - reservedSize;
			// The result is the smaller of the RMS space left after the reserve and the budget
			// left under maxStoreSize. With the 2097152 default, totalSize 2000000 and 500000
			// bytes free, it returns 97152.
			return maxStoreSize != 0 && maxStoreSize - totalSize < available ? maxStoreSize - totalSize : available;
		}catch(RecordStoreException x) {return -1;}
	}

	/**
	 * Crea el almacén de un nuevo bloque y registra su información en el
	 * primer registro.
	 * @param name Nombre del bloque.
	 * @param release Campo release del bloque.
	 * @param complete Indicador de bloque completo o incompleto.
	 * @return Objeto ItemList.
	 */
	public final synchronized ItemList createBlock(String name, String release,
		boolean complete) throws ChainedException {
		ItemList blk = new ItemList(release, complete);
		// abrir (o crear) almacén
		RecordStore store;
		try {
			store = openBlockStore(name);
		} catch(RecordStoreException rse) {
			String cause = "Error RMS creando almacén para el bloque \""
				+ name + "\": " + rse;
			throw new ChainedException(cause);
		}
		// el primer registro debe contener información del bloque
		try {
			byte[] info = encodeBlockInfo(blk);
			int id;
			// This only succeeds on a new, empty store. The info must get id 1, because other code
			// reads and overwrites it by that id. On an existing store the extra record stays and
			// an exception is thrown.
			if((id = store.addRecord(info, 0, info.length)) != 1)
				throw new ChainedException("Identificador de registro de info del bloque \""
					+ name + "\" no válido: " + id);
		} catch(Exception e) {
			String cause = "Error RMS almacenando información de bloque \""
				+ name + "\": " + e;
			throw new ChainedException(cause);
		}
		return blk;
	}

	/**
	 * Actualiza los campos del objeto representando la información del bloque.
	 * @see #createBlock(String,String,boolean)
	 */
	public final synchronized void updateBlockInfo(String name,
		ItemList block) throws ChainedException {
		RecordStore store;
		try {
			store = getBlockStore(name);
			byte[] buffer = encodeBlockInfo(block);
			// siempre se asume que el primer registro contiene información del bloque
			store.setRecord(1, buffer, 0, buffer.length);
			// registrar nuevo estado del índice
			if(block.complete) {
				// Completing a block saves the index, unless it is already saved as valid.
				if(stateFlag == INDEX_INVALID)
					saveState();
			}
		} catch(Exception e) {
			String cause = "Error actualizando info del bloque \""
				+ name + "\": " + e;
			throw new ChainedException(cause);
		}
	}

	/**
	 * Elimina el almacén para el bloque identificado por el argumento
	 * <i>name</i>.
	 */
	public final synchronized void deleteBlock(String name) throws ChainedException {
		try {
			// The store is closed first because RMS will not delete a store that is still open.
			// Index entries pointing into this block are left as they are.
			closeBlockStore(name);
			RecordStore.deleteRecordStore(name + ".blk");
		} catch(RecordStoreException rse) {
			String cause = "Error RMS eliminando almacén del bloque \""
				+ name + "\": " + rse;
			throw new ChainedException(cause, rse);
		}
	}

	/*- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	* Utilerías
	* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

	private synchronized RecordStore openBlockStore(String name)
		throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name +
			".blk", true);
		registerStore(store);
		// Each call adds overheadStore; getBlockStore does not.
		totalSize += overheadStore;
		return store;
	}

	private synchronized RecordStore getBlockStore(String name)
		throws RecordStoreException {
		name += ".blk";
		RecordStore store = findOpenStore(name);
		if(store == null) {
			// create is false, so a missing block raises RecordStoreNotFoundException rather than
			// producing an empty store without its info record.
			store = RecordStore.openRecordStore(name, false);
			registerStore(store);
		}
		return store;
	}

	/**
	 * Intenta cerrar el almacén de un bloque actualmente abierto.
	 * @return cierto si se cerro el almacén; falso si el almacén estaba cerrado.
	 * @see #getBlockStore(String)
	 */
	private synchronized boolean closeBlockStore(String name)
		throws RecordStoreException {
		name += ".blk";
		RecordStore store = findOpenStore(name);
		if(store != null) {
			store.closeRecordStore();
			openStores.remove(store); return true;
		}
		return false;
	}

	/**
	 * Cierra y vuelve a abrir un almacén.
	 */
	private synchronized RecordStore reopenBlockStore(String name)
		throws RecordStoreException {
		closeBlockStore(name);
		return getBlockStore(name);
	}

	/**
	 * Busca un almacén dentro de la lista de almacenes abiertos.
	 * @param fName Nombre completo del almacén.
	 * @return Referencia al RecordStore localizado o null si no existe.
	 */
	private synchronized RecordStore findOpenStore(String fName)
		throws RecordStoreException {
		RecordStore s;
		for(Enumeration e = openStores.elements(); e.hasMoreElements();) {
			if((s = (RecordStore)e.nextElement()).getName().equals(fName)) {
				// antes de retornar, mover el almacén al inicio de la lista
				openStores.remove(s);
				openStores.insert(0, s);
				return s;
			}
		}
		return null;
	}

	/**
	 * Registra un almacén a la lista de los almacenes abiertos.
	 */
	private synchronized void registerStore(RecordStore store)
		throws RecordStoreException {
		// MIDP returns the same RecordStore object for a store that is already open, so this keeps
		// one entry per store.
		if(openStores.contains(store))
			return;
		// si se alcanza el máximo de almacenes abiertos, cerrar el más antiguo.
		if((openStores.size() + 1) > maxOpenStores) {
			// The list never grows past maxOpenStores. The least recently used store is closed,
			// and getBlockStore reopens it when needed. With maxOpenStores 10, registering an 11th
			// store closes the tail.
			RecordStore rs = (RecordStore)openStores.unlink(openStores.tail);
			rs.closeRecordStore();
		}
		openStores.insert(0, store);
	}

	/**
	 * Cierra todos los almacenes abiertos y vacía la lista de almacenes
	 * abiertos.
	 */
	private synchronized void closeAllStores() {
		RecordStore rs;
		for(Enumeration e = openStores.elements(); e.hasMoreElements();) {
			rs = (RecordStore)e.nextElement();
			try{
			// getName throws on a store that is already closed, which skips its close. The list is
			// emptied whatever fails.
			rs.getName(); // validar operación
			rs.closeRecordStore();
			} catch(RecordStoreException rex) {
			}
		}
		openStores.clear();
	}

	/**
	 * Codifica información de un objeto ItemList como un array de bytes.
	 */
	private byte[] encodeBlockInfo(ItemList block) throws IOException {
		String release = block.release;
		boolean complete = block.complete;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(25);
		DataOutputStream dout = new DataOutputStream(bos);
		// The release is padded with spaces to 12 chars, and writeChars writes 2 bytes per char.
		// The record is therefore 24 + 1 = 25 bytes, the size loadStores subtracts. Spaces are
		// trimmed on reading, so leading or trailing spaces in a release are lost.
		final char[] sout = new char[]{' ',' ',' ',' ',' ',' ',' ',' ',
			' ',' ',' ',' ',};
		int len = release.length();
		if(len <= sout.length) // otherwise, stringindexbounds
			release.getChars(0, len, sout, 0);
		else
			throw new IllegalArgumentException("Campo release de bloque demasiado largo (>"+sout.length+")");
		dout.writeChars(new String(sout));
		dout.writeBoolean(complete);
		dout.close();
		return bos.toByteArray();
	}

	/**
	 * Guarda el estado del índice actual en el almacén de estado. El primer
	 * registro contiene el indicador de validez; el segundo, por cada recurso
	 * indexado y en el orden del índice, su uri, bloque, identificador de
	 * registro y prioridad.
	 * @return Cierto si el contenido fue almacenado y falso en otro caso.
	 */
	private boolean saveState() {
		// eliminar archivo del índice
		if(removeStateOnInvalidate) {
			// Deleting the store first means records 1 and 2 are created fresh below.
			try { RecordStore.deleteRecordStore(STATEMRS); }
			catch(RecordStoreException rse) { }
		}
		// abrir/crear archivo de indexado
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STATEMRS, true);
		} catch(RecordStoreException re) {
			return false;
		}
		try {
			// Establecer el valor para el primer registro
			// del estado del índice INVALIDO por defecto
			stateFlag = INDEX_INVALID;
			if(store.getNumRecords() > 0) {
				store.setRecord(1, new byte[]{stateFlag}, 0, 1);
			} else {
				store.addRecord(new byte[]{stateFlag}, 0, 1);
			}
			// Salvar estado del índice
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(baos);
			PriorityList list = owner.index;
			StringUtil node;
			IndexedEntry entry;
			// preservar orden del índice
			for(Enumeration e = new PriorityListEnumeration(list.head, false); e.hasMoreElements();) {
				node = (StringUtil)e.nextElement();
				// incluir solo recursos indexados
				if((entry = (IndexedEntry)index.get(node.name)) != null) {
					// This is the entry layout, read back in the same order by loadState: UTF uri,
					// UTF block, int recordId, short priority.
					dos.writeUTF(node.name);
					dos.writeUTF(entry.block);
					dos.writeInt(entry.recordId);
					dos.writeShort(node.priority);
				}
			}
			byte[] state = baos.toByteArray();

			// The state store holds only record 1, the flag, and record 2, every entry in one
			// record.
			if(store.getNumRecords() > 1) {
				// reescribir registro
				store.setRecord(2, state, 0, state.length);
			} else 
				// agregar registro
				store.addRecord(state, 0, state.length);
			baos.close();
			// ahora y solo ahora registrar validez del índice
			stateFlag = INDEX_VALID;
			store.setRecord(1, new byte[]{stateFlag}, 0, 1);
		} catch(IOException re) {
			return false;
		} catch(RecordStoreException iex) {
			return false;
		} finally {
			try{store.closeRecordStore();}catch(RecordStoreException x) { }
		}
		return true;
	}

	/**
	 * Carga el estado guardado para restaurar el índice.
	 * @return Cierto si el estado se cargó correctamente, de otro modo falso.
	 * @see #saveState()
	 */
	private boolean loadState() {
		// abrir archivo de indexado
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STATEMRS, false);
		} catch(RecordStoreNotFoundException f) {
			return false;
		} catch(RecordStoreException re) {
			return false;
		}
		try {
			byte[] buffer;
			if(store.getNumRecords() > 0) {
				if((buffer = store.getRecord(1)) != null
					&& buffer.length > 0)
					stateFlag = buffer[0];
			} else {
				// la información del medio no contiene estado
				stateFlag = INDEX_INVALID;
				return false;
			}
			// indexar desde el segundo registro
			if(stateFlag == INDEX_VALID) {
				if(store.getNumRecords() > 1) {
					// An empty record 2 under a valid flag counts as success with nothing indexed.
					if((buffer = store.getRecord(2)) != null
						&& buffer.length > 0) {
						DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(buffer));
						String uri, blk;
						int id;
						short priority;
						// Entries are read until the buffer is used up. A truncated entry throws
						// EOFException, and the method returns false while keeping the entries
						// already indexed.
						while(dis.available() > 0) {
							// registrar índice
							uri = dis.readUTF();
							blk = dis.readUTF();
							id = dis.readInt();
							// restaurar prioridad
							priority = dis.readShort();
							index.put(uri, new IndexedEntry(blk, id));
							owner.indexEntry(uri, priority, blk);
						}// end-while
						dis.close();
					}
				} else
					// no existe el registro del índice
					return false;
			} else
				// estado no válido
				return false;
		} catch(IOException re) {
			return false;
		} catch(RecordStoreException iex) {
			return false;
		} finally {
			try{store.closeRecordStore();}catch(RecordStoreException x) { }
		}
		return true;
	}

	/**
	 * Si se quiere que el estado se restaure desde cero sin necesidad de cerrar
	 * la aplicación, se debe invocar este método antes de realizar cualquier
	 * escritura persistente.
	 */
	private void clearState() {
		// When the state is already invalid nothing on storage changes, so repeated writes skip
		// opening the state store.
		if(stateFlag == INDEX_INVALID) return;
		if(removeStateOnInvalidate) {
			try { RecordStore.deleteRecordStore(STATEMRS); }
			catch(RecordStoreException rse) { }
			stateFlag = INDEX_INVALID;
		} else {
			// resetear solo ID de estado válido
			RecordStore store;
			try {
				store = RecordStore.openRecordStore(STATEMRS, false);
			} catch(RecordStoreNotFoundException e) {
				return;
			} catch(RecordStoreException e) {
				return;
			}
			try{
			if(store.getNumRecords() > 0)
				// marcar el índice como inválido
				store.setRecord(1, new byte[]{stateFlag = INDEX_INVALID}, 0, 1);
			} catch(RecordStoreException rse) {
			} finally {
				try{store.closeRecordStore();}catch(RecordStoreException x) {}
			}
		}
	}

	/**
	 * Comprueba si en el almacén se encuentra un estado del índice válido
	 * guardado.
	 */
	private boolean hasSavedState() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STATEMRS, false);
		} catch(RecordStoreNotFoundException f) {
			// When the state store cannot be opened, the in-memory flag decides.
			return (stateFlag == INDEX_VALID) ? true : false;
		} catch(RecordStoreException re) {
			return (stateFlag == INDEX_VALID) ? true : false;
		}
		try {
			byte[] buffer;
			if(store.getNumRecords() > 0) {
				if((buffer = store.getRecord(1)) != null
					&& buffer.length > 0)
					stateFlag = buffer[0];
			} else
				// la información del medio no contiene estado
				stateFlag = INDEX_INVALID;
			return (stateFlag == INDEX_VALID) ? true : false;
		} catch(RecordStoreException re) {
			return (stateFlag == INDEX_VALID) ? true : false;
		} finally {
			try{store.closeRecordStore();}catch(RecordStoreException x) {}
		}
	}

	/**
	 * Lee un texto generalmente asociado a un filtro del usuario.
	 * @return Filtro o valor nulo en caso de que store no sea encontrado.
	 */
	public final String readFilter() {
		RecordStore store = null;
		RecordEnumeration records = null;
		try{store = RecordStore.openRecordStore(FILTERSTATEMRS, false);}
		catch(RecordStoreNotFoundException nf){return null;}
		catch(RecordStoreException rse){return null;}
		String input = null;
		try {
			// Only the first enumerated record is read; writeFilter keeps the store at a single
			// record.
			if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
				byte[] buffer = store.getRecord(records.nextRecordId()); 
				// Bytes are decoded with the platform default encoding, matching text.getBytes()
				// in writeFilter.
				input = new String(buffer);
			}
		} catch(RecordStoreException rse) {
		} finally {
			if(records != null) records.destroy();
			try{store.closeRecordStore();}catch(RecordStoreException rse){}
		}
		return input;
	}

	/**
	 * Actualiza el archivo de datos compartido con el filtro del usuario.
	 * Si el documento ya existe esta se sobrescribirá, caso contrario se crea el
	 * documento y se almacena el registro.
	 * @param text Filtro a escribir.
	 */
	public final void writeFilter(String text) {
		RecordStore store;
		try{store = RecordStore.openRecordStore(FILTERSTATEMRS, true);}
		catch(RecordStoreException rse){return;}
		byte[] filter = text.getBytes();
		RecordEnumeration records = null;
		try {
			if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
				// ya existe sobrescribir...
				store.setRecord(records.nextRecordId(), filter, 0, filter.length);
			} else
				store.addRecord(filter, 0, filter.length);
		} catch(RecordStoreException rse){
		} finally {
			if(records != null) records.destroy();
			try{store.closeRecordStore();}catch(RecordStoreException rse){}
		}
	}

	/**
	 * Elimina el filtro predeterminado.
	 */
	public final void deleteFilter() {
		try {
			// A missing filter store is ignored.
			RecordStore.deleteRecordStore(FILTERSTATEMRS);
		} catch(RecordStoreException rse) { }
	}
}
