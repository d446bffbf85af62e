/*
 * Stand-in for the native library RIAHelperLib behind ClientUtilWindows, for machines without a
 * Windows registry. It keeps string values in memory, for the life of the process, keyed by the
 * root key, the redirection node, the key path and the value name. isWindows64Bit answers from
 * this build's pointer size.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    int root, redir;
    char *key, *value, *content;
    struct entry *next;
};

static struct entry *entries = NULL;

static struct entry **find(int root, int redir, const char *key, const char *value)
{
    struct entry **e = &entries;
    while (*e && !((*e)->root == root && (*e)->redir == redir
                   && strcmp((*e)->key, key) == 0 && strcmp((*e)->value, value) == 0))
        e = &(*e)->next;
    return e;
}

JNIEXPORT jboolean JNICALL Java_it_drarivo_riahelper_util_ClientUtilWindows_isWindows64Bit(JNIEnv *env, jclass cls)
{
    return sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_it_drarivo_riahelper_util_ClientUtilWindows_getHKStringValueContent(
    JNIEnv *env, jclass cls, jint root, jint redir, jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    struct entry *e = *find(root, redir, k, v);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return e ? (*env)->NewStringUTF(env, e->content) : NULL;
}

JNIEXPORT jboolean JNICALL Java_it_drarivo_riahelper_util_ClientUtilWindows_setHKStringValueContent(
    JNIEnv *env, jclass cls, jint root, jint redir, jstring key, jstring value, jstring content)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    const char *c = (*env)->GetStringUTFChars(env, content, NULL);
    struct entry **p = find(root, redir, k, v);
    if (*p == NULL) {
        *p = calloc(1, sizeof(struct entry));
        (*p)->root = root;
        (*p)->redir = redir;
        (*p)->key = strdup(k);
        (*p)->value = strdup(v);
    } else {
        free((*p)->content);
    }
    (*p)->content = strdup(c);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, content, c);
    return JNI_TRUE;
}

/* Like the registry, deleting a value that is not there fails. */
JNIEXPORT jboolean JNICALL Java_it_drarivo_riahelper_util_ClientUtilWindows_deleteHKValue(
    JNIEnv *env, jclass cls, jint root, jint redir, jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    struct entry **p = find(root, redir, k, v);
    struct entry *e = *p;
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
    if (e == NULL)
        return JNI_FALSE;
    *p = e->next;
    free(e->key);
    free(e->value);
    free(e->content);
    free(e);
    return JNI_TRUE;
}
