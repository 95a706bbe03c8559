package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * <p>Этот класс призван "собрать" в себе общие свойства
 * элементов (MDFObject, MDFAttribute, MDFReference, MDFAssociation).
 * Хотя все перечисленные элементы представляют
 * различные типы в UML MetaModel, но тем не менее
 * общая поддержка фич одна и та же.</p>
 * <p>Для списковых (multiple) фич доступ к значениям может производиться
 * используя либо целочисленный индекс, либо передавая ссылку на
 * нужный значение (например, в методе mdfRemoveValue(String
 * name, Object value)).</p>
 */
public abstract class MDFFeaturedImpl extends MDFBaseObjectImpl implements MDFFeatured {
    /**
     * Feature name for the system UUID; mdfSetValue, mdfGetValue and mdfGetFeatureType all match
     * on this exact string.
     */
    public final static String XMIID = "XMIID";
    public final static String __UUID = "UUID";

    /**
     * Конструктуируется только в том случае, если
     * для данного экземпляра были зарегестрированы
     * слушатели.
     */
    private List<MDFFeatureListener> _listeners = null;

    /**
     * Cached read-only snapshot of _listeners handed out by both listener getters. Null means it
     * must be rebuilt; every add or remove resets it to null.
     */
    private List<MDFFeatureListener> _listenersUCopy = null;

    /**
     * Shared empty argument array, so callers need not allocate one per call.
     */
    protected static final Object[] OBJ0 = new Object[0];

    protected MDFFeaturedImpl(MDFOutermostPackageImpl rep) {
        super(rep);
    }

    protected MDFFeaturedImpl() {
    }

    /**
     * <p>Устанавливает значение фичи. Здесь поддерживаются только
     * системные фичи UUID и XMIID.</p>
     *
     * @param name  имя фичи
     * @param value новое значение
     * @throws IllegalArgumentException для любой другой фичи
     */
    @Override
    public void mdfSetValue(String name, Object value) {
        // A null or unknown name falls through to IllegalArgumentException. A value that is not a
        // String fails the cast with ClassCastException.
        if (__UUID.equals(name))
            mdfSetUUID((String) value);
        else if (XMIID.equals(name))
            mdfSetXmiId((String) value);
        else
            throw new IllegalArgumentException(name);
    }

    /**
     * Метод для системного использования.
     */
    public void mdfSetUUID(String newUUID) {
    }

    /**
     * Метод для системного использования.
     */
    public void mdfSetXmiId(String newXmiID) {
    }


    /**
     * <p>Возвращает значение фичи. Здесь поддерживаются только
     * системные фичи UUID и XMIID.</p>
     */
    @Override
    public Object mdfGetValue(String name) {
        if (__UUID.equals(name))
            return mdfGetUUID();
        else if (XMIID.equals(name))
            return mdfGenXmiId();
        else
            throw new IllegalArgumentException(name);
    }

    /**
     * The base versions of both system-feature getters always throw, so every concrete subclass
     * must override them.
     */
    public String mdfGenXmiId() {
        throw new RuntimeException("do impl in a subclass");
    }

    public String mdfGetUUID() {
        throw new RuntimeException("do impl in a subclass");
    }

    /**
     * Метод актуален только для спсиковых фич !!!
     */
    public Object mdfGetValueAt(String name, int index) {
        // This base class owns no list features, so every name is rejected. The same holds for the
        // add, modify, remove and invoke methods below; subclasses override them for their own
        // features.
        throw new IllegalArgumentException(name);
    }

    /**
     * <p>Значение добавляется в хвост списка. Если нет ни одного значения, то добавляемое
     * становится первым и единственным.</p>
     */
    public void mdfAddValue(String name, Object value) {
        throw new IllegalArgumentException(name);
    }

    /**
     * <p>Значение добавляется перед указанным. Если before == null, то передаваемое значение
     * добавится в хвост списка. Если при этом список является пустым,
     * то переданное значение становится первым.</p>
     */
    public void mdfAddValueBefore(String name, Object value, Object before) {
        throw new IllegalArgumentException(name);
    }

    /**
     * <p>Значение вставлется в позицию index.</p>
     */
    public void mdfAddValueAt(String name, Object value, int index) {
        throw new IllegalArgumentException(name);
    }

    /**
     * <p>Заменяет значение oldValue на newValue.</p>
     * <p>В случае, если это список, то изменется только одно значение oldValue.</p>
     */
    public void mdfModifyValue(String name, Object oldValue, Object newValue) {
        throw new IllegalArgumentException(name);
    }

    /**
     * Значение в позиции index заменяется на value.
     */
    public void mdfModifyValueAt(String name, Object value, int index) {
        throw new IllegalArgumentException(name);
    }

    /**
     * Метод актуален только для лиспковых фич !!!
     * Если в данном месте не содержится нужное значение (value),
     * то значение остаётся без изменения.
     */
    public void mdfRemoveValue(String name, Object value) {
        throw new IllegalArgumentException(name);
    }

    /**
     * Метод актуален только для списковых фич !!!
     */
    public void mdfRemoveValueAt(String name, int index) {
        throw new IllegalArgumentException(name);
    }

    /**
     * Данная функция применяется только для вызова
     * Java-методов в том случае, когда нет соответствующей
     * MDF-операции.
     */
    public Object mdfInvokeOperation(String name, List<?> args) {
        throw new IllegalArgumentException(name);
    }

    /**
     * Метод возвращает интерфейсный тип для данной фичи.
     * Для UUID и XMIID это String.
     */
    @Override
    public Class<?> mdfGetFeatureType(String name) {
        // Only the two system features are typed here; any other name throws.
        if (__UUID.equals(name))
            return String.class;
        if (XMIID.equals(name))
            return String.class;
        throw new IllegalArgumentException(name);
    }

    /**
     * Метод возвращает тип элементов для данной списковой фичи.
     */
    @Override
    public Class<?> mdfGetFeatureElementType(String name) {
        throw new IllegalArgumentException(name);
    }

    /**
     * <p>Слушатель, зарегистрированный на данный метод будет
     * получать события, генерируемые при изменении значений объекта.</p>
     * <p>Снять регистрацию можно методом
     * removeMDFFeatureListener</p>
     */
    @Override
    public final synchronized void addMDFFeatureListener(MDFFeatureListener mdfl) {
        // Any change to the listener set drops the cached snapshot, so the next getter call
        // rebuilds it from the current list.
        if (_listenersUCopy != null) {
            _listenersUCopy = null;
        }
        if (_listeners == null) {
            _listeners = new ArrayList<MDFFeatureListener>();
        }
        // A second registration of an equal listener is ignored, so each listener gets each event
        // once.
        if (_listeners.contains(mdfl) == false)
            _listeners.add(mdfl);
    }

    /**
     * <p>Снимает регистрацию слушателя.</p>
     */
    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener mdfl) {
        if (_listenersUCopy != null) {
            _listenersUCopy = null;
        }
        if (_listeners != null) {
            _listeners.remove(mdfl);
            // The list is set back to null once it is empty. This keeps _listeners either null or
            // non-empty, so an object with no listeners holds no list.
            if (_listeners.isEmpty() == true)
                _listeners = null;
        }
    }

    /**
     * <p>В этот метод включена проверка на наличие слушателей
     * только этого экземпляра, а также на необходимость событий
     * для репозитория, в который входит этот экземпляр.</p>
     *
     * @return true, если для данного экземпляра были зарегистрированы слушатели
     * или репозиторий, в который входит этот экземпляр, требует событий
     */
    protected final synchronized boolean needEvent() {
        // True if this object has its own listeners or its repository asks for events.
        if ((_listeners != null && _listeners.size() > 0) || this.repository.needEvent() == true)
            return true;
        return false;
    }

    /**
     * Возвращает true, если у репозитория есть менеджер отката.
     */
    protected final boolean needUndo() {
        // Only the presence of an undo manager is tested. The log methods below also require
        // repository.isUndoable().
        if (repository._undoManager != null) {
            return true;
        }
        return false;
    }

    /**
     * <p>Регистрирует изменение свойства для отката.</p>
     * <p>Для целых типов</p>
     */
    protected final void logPropertySet(Method method, int oldValue, int newValue) {
        // The primitive overloads box their values only when an undo entry will really be
        // recorded.
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            logPropertySet(method, Integer.valueOf(oldValue), Integer.valueOf(newValue));
        }
    }

    /**
     * <p>Регистрирует изменение свойства для отката.</p>
     * <p>Для вещественных типов</p>
     */
    protected final void logPropertySet(Method method, float oldValue, float newValue) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            logPropertySet(method, new Float(oldValue), new Float(newValue));
        }
    }

    /**
     * <p>Регистрирует изменение свойства для отката.</p>
     * <p>Для длинных целых типов</p>
     */
    protected final void logPropertySet(Method method, long oldValue, long newValue) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            logPropertySet(method, new Long(oldValue), new Long(newValue));
        }
    }

    protected final void logPropertySet(Method method, double oldValue, double newValue) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            logPropertySet(method, new Double(oldValue), new Double(newValue));
        }
    }

    protected final void logPropertySet(Method method, boolean oldValue, boolean newValue) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            logPropertySet(method, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    /**
     * Регистрирует изменение свойства для отката.
     */
    protected final void logPropertySet(Method method, Object oldValue, Object newValue) {
        // Plain property sets are logged with checkSourceOnUndo and checkSourceOnRedo both true.
        logPropertySet(method, oldValue, newValue, true, true);
    }

    /**
     * Регистрирует изменение свойства для отката.
     */
    public final void logPropertySet(Method method, Object oldValue, Object newValue, boolean checkSourceOnUndo, boolean checkSourceOnRedo) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // The same method serves undo and redo. Undo replays it with the old value, redo with
            // the new one.
            repository.enlistUndo(this, method, new Object[]{oldValue}, method, new Object[]{newValue}, checkSourceOnUndo, checkSourceOnRedo);
        }
    }

    protected final void logPropertySet(MDFListImpl multimember, Method method, Object oldValue, Object newValue) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, multimember, method, new Object[]{oldValue}, method, new Object[]{newValue});
        }
    }

    /**
     * Регистрирует добавление элемента для отката.
     */
    protected final void logItemAdd(Method forRedo, Method forUndo, Object value) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // Undo calls forUndo with the added value and redo calls forRedo with the same value.
            // The remove variants pass the same pair.
            repository.enlistUndo(this, forUndo, new Object[]{value}, forRedo, new Object[]{value});
        }
    }

    protected final void logItemAdd(MDFListImpl multimember, Method forRedo, Method forUndo, Object value) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, multimember, forUndo, new Object[]{value}, forRedo, new Object[]{value});
        }
    }

    protected final void logItemRemove(Method forRedo, Method forUndo, Object value) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, forUndo, new Object[]{value}, forRedo, new Object[]{value});
        }
    }

    protected final void logItemRemove(MDFListImpl multimember, Method forRedo, Method forUndo, Object value) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, multimember, forUndo, new Object[]{value}, forRedo, new Object[]{value});
        }
    }

    protected final void logItemSetAt(MDFListImpl multimember, Method method, Object oldValue, Object newValue, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // Both directions call the same setter with {index, value}: the old value for undo,
            // the new one for redo.
            repository.enlistUndo(this, multimember, method, new Object[]{Integer.valueOf(index), oldValue}, method, new Object[]{Integer.valueOf(index), newValue});
        }
    }

    protected final void logItemSetAt(Method method, Object oldValue, Object newValue, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, method, new Object[]{Integer.valueOf(index), oldValue}, method, new Object[]{Integer.valueOf(index), newValue});
        }
    }

    protected final void logItemAddAt(Method forRedo, Method forUndo, Object value, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // Undo receives only {index}, while redo receives {index, value}. The method
            // registered as forUndo must accept that one-element argument list.
            repository.enlistUndo(this, forUndo, new Object[]{Integer.valueOf(index)}, forRedo, new Object[]{Integer.valueOf(index), value});
        }
    }

    protected final void logItemAddAt(MDFListImpl multimember, Method forRedo, Method forUndo, Object value, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // As the overload without a list: undo receives {index}, redo {index, value}.
            repository.enlistUndo(this, multimember, forUndo, new Object[]{Integer.valueOf(index)}, forRedo, new Object[]{Integer.valueOf(index), value});
        }
    }

    protected final void logItemRemoveAt(Method forRedo, Method forUndo, Object value, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            // Undo receives {index, value} so the removed element can be put back, and redo
            // receives only {index}.
            repository.enlistUndo(this, forUndo, new Object[]{Integer.valueOf(index), value}, forRedo, new Object[]{Integer.valueOf(index)});
        }
    }

    protected final void logItemRemoveAt(MDFListImpl multimember, Method forRedo, Method forUndo, Object value, int index) {
        if (repository._undoManager != null && (repository.isUndoable() == true)) {
            repository.enlistUndo(this, multimember, forUndo, new Object[]{Integer.valueOf(index), value}, forRedo, new Object[]{Integer.valueOf(index)});
        }
    }

    /**
     * <p>Генерирует событие изменения свойства.</p>
     * <p>Для свойств с целыми типами</p>
     */
    protected final void firePropertySet(String propertyName, int oldValue, int newValue) {
        // Events are dropped entirely when the repository event policy is DISABLED. The primitive
        // overloads check this before boxing.
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            firePropertySet(propertyName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
        }
    }

    /**
     * <p>Генерирует событие изменения свойства.</p>
     * <p>Для свойств с логическими типами</p>
     */
    protected final void firePropertySet(String propertyName, boolean oldValue, boolean newValue) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            firePropertySet(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
    }

    /**
     * <p>Генерирует событие изменения свойства.</p>
     * <p>Для свойств с вещественными типами</p>
     */
    protected final void firePropertySet(String propertyName, float oldValue, float newValue) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            firePropertySet(propertyName, new Float(oldValue), new Float(newValue));
        }
    }

    /**
     * <p>Генерирует событие изменения свойства.</p>
     * <p>Для свойств с вещественными типами двойной точности</p>
     */
    protected final void firePropertySet(String propertyName, double oldValue, double newValue) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            firePropertySet(propertyName, new Double(oldValue), new Double(newValue));
        }
    }

    /**
     * <p>Генерирует событие изменения свойства.</p>
     * <p>Для свойств со ссылочными типами</p>
     */
    protected final void firePropertySet(String propertyName, Object oldValue, Object newValue) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // Kind 2 is what this class passes for every property set. The old value goes in the
            // first value slot and the new value in the second.
            fireEvent(new MDFFeatureEvent(this, propertyName, 2, oldValue, newValue));
        }
    }

    /**
     * <p>Генерирует событие изменения свойства
     * для конкретного типа аттрибута.</p>
     */
    protected final void firePropertySet(String propertyName, AttributeKind type, Object oldValue, Object newValue) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // Same as above, with the attribute kind added to the event.
            fireEvent(new MDFFeatureEvent(this, propertyName, type, 2, oldValue, newValue));
        }
    }

    /**
     * <p>Генерирует событие добавления элемента в списковую фичу.</p>
     */
    protected final void fireItemAdd(String propertyName, Object value) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // For item events with no position the index is -1. An added item goes in the first
            // value slot, with null in the second.
            fireEvent(new MDFFeatureEvent(this, propertyName, 5, value, null, -1));
        }
    }

    protected final void fireItemRemove(String propertyName, Object value) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // A removed item goes in the second value slot, with null in the first, mirroring
            // fireItemAdd.
            fireEvent(new MDFFeatureEvent(this, propertyName, 6, null, value, -1));
        }
    }

    protected final void fireItemAddAt(String propertyName, Object value, int index) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(new MDFFeatureEvent(this, propertyName, 8, value, null, index));
        }
    }

    protected final void fireItemRemoveAt(String propertyName, Object value, int index) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            fireEvent(new MDFFeatureEvent(this, propertyName, 10, null, value, index));
        }
    }

    protected final void fireItemSetAt(String propertyName, Object oldValue, Object newValue, int index) {
        if (this.repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // The argument order here is new value first, then old value, which is the reverse of
            // firePropertySet.
            fireEvent(new MDFFeatureEvent(this, propertyName, 7, newValue, oldValue, index));
        }
    }

    protected final void fireRefuseActionObjectAccess(MDFObject objectToConnect) {
        this.repository.fireRefuseActionObjectAccess(objectToConnect);
    }

    protected final void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxyToConnect) {
        this.repository.fireRefuseActionObjectAccess(proxyToConnect);
    }

    protected final void fireRefuseDueNoDynamicLoadInOffline(MDFObject objectToLoad) {
        this.repository.fireRefuseDueNoDynamicLoadInOffline(objectToLoad);
    }

    /**
     * <p>Оповещает репозиторий о начале длительной операции.</p>
     */
    protected void operationStarted() {
        this.repository.operationStarted();
    }

    /**
     * <p>См. описание метода operationStarted().</p>
     */
    protected void operationFinished() {
        this.repository.operationFinished();
    }

    protected void fireEvent(MDFFeatureEvent event) {
        // Events are not delivered here: they are handed to the repository's scheduleEvent, and
        // delivery is decided there.
        this.repository.scheduleEvent(event);
    }

    /**
     * <p>Возвращает пустой список, если нет слушателей на этой фиче, иначе
     * список с слушателями. Данный список является неизменяемым.</p>
     */
    public final synchronized List<MDFFeatureListener> mdfGetElementListeners() {
        // The snapshot is built lazily from a fresh ArrayList copy, so later add or remove calls
        // never change a list already returned.
        if (_listenersUCopy == null) {

            if (this._listeners == null) {
                _listenersUCopy = Collections.<MDFFeatureListener>emptyList();
            } else {
                // Both listener getters share _listenersUCopy. Whichever builds it first decides
                // what both return until the next add or remove.
                _listenersUCopy = ucopy(new ArrayList<MDFFeatureListener>(_listeners));
            }
        }
        return _listenersUCopy;
    }

    /**
     * <p>Этот метод является методом для внутреннего пользования.</p>
     */
    final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        if (_listenersUCopy == null) {
            if (this._listeners == null) {
                _listenersUCopy = Collections.<MDFFeatureListener>emptyList();
            } else {
                // Returns an unmodifiable view over a private copy; with no listeners it returns
                // the shared empty list.
                _listenersUCopy = Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
            }
        }
        return _listenersUCopy;
    }

    @Override
    public Object refGetValue(RefObject feature) {
        // Reflective JMI access by RefObject is not supported at this level and always throws.
        throw new InvalidCallException(feature);
    }

    @Override
    public void refSetValue(RefObject feature, Object value) {
        throw new InvalidCallException(feature);
    }

    protected void checkExists() {
    }

    @Override
    public void mdfGetReferences(Map<?, ?> refs) {
    }


    public void mdfGetReferencesInternal(Map<String, Object> references) {
    }

    public void mdfSetValueByID(int id, Object value) {
    }


    protected void internalCollectMDFReferences(Collection<MDFReference> collection) {
    }
}
