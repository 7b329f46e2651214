/*
 * SystemSymbolsUploader.getUUID: reads the GNU build-id note of each ELF file (32- or 64-bit)
 * from its program headers and returns it as lower-case hex.
 */
#include <jni.h>
#include <elf.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ALIGN(n, a) (((n) + (a) - 1) & ~((size_t) (a) - 1))

/* Finds a GNU build-id note in buf; writes its hex into out and returns 1, or returns 0. */
static int find_build_id(const unsigned char *buf, size_t len, size_t align, char *out, size_t out_len) {
    size_t pos = 0;
    while (pos + sizeof(Elf32_Nhdr) <= len) {
        Elf32_Nhdr note;
        memcpy(&note, buf + pos, sizeof note);
        size_t name = pos + sizeof note;
        size_t desc = name + ALIGN(note.n_namesz, align);
        if (desc > len || note.n_descsz > len - desc) {
            return 0;
        }
        if (note.n_type == NT_GNU_BUILD_ID && note.n_namesz == 4 && memcmp(buf + name, "GNU", 4) == 0
            && note.n_descsz > 0 && note.n_descsz * 2 < out_len) {
            for (size_t i = 0; i < note.n_descsz; i++) {
                sprintf(out + i * 2, "%02x", buf[desc + i]);
            }
            return 1;
        }
        pos = desc + ALIGN(note.n_descsz, align);
    }
    return 0;
}

/* Writes the file's build id as hex into out and returns 1, or returns 0 when it has none. */
static int read_build_id(const char *path, char *out, size_t out_len) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return 0;
    }
    union {
        Elf32_Ehdr e32;
        Elf64_Ehdr e64;
    } header;
    int found = 0;
    size_t got = fread(&header, 1, sizeof header, file);
    if (got >= sizeof(Elf32_Ehdr) && memcmp(header.e32.e_ident, ELFMAG, SELFMAG) == 0) {
        int is64 = header.e32.e_ident[EI_CLASS] == ELFCLASS64;
        if (is64 && got < sizeof(Elf64_Ehdr)) {
            fclose(file);
            return 0;
        }
        unsigned long phoff = is64 ? header.e64.e_phoff : header.e32.e_phoff;
        unsigned phnum = is64 ? header.e64.e_phnum : header.e32.e_phnum;
        unsigned phentsize = is64 ? header.e64.e_phentsize : header.e32.e_phentsize;
        for (unsigned i = 0; i < phnum && !found; i++) {
            union {
                Elf32_Phdr p32;
                Elf64_Phdr p64;
            } ph;
            size_t ph_size = is64 ? sizeof ph.p64 : sizeof ph.p32;
            if (fseek(file, (long) (phoff + (unsigned long) i * phentsize), SEEK_SET) != 0
                || fread(&ph, 1, ph_size, file) != ph_size) {
                break;
            }
            if ((is64 ? ph.p64.p_type : ph.p32.p_type) != PT_NOTE) {
                continue;
            }
            unsigned long offset = is64 ? ph.p64.p_offset : ph.p32.p_offset;
            size_t size = is64 ? ph.p64.p_filesz : ph.p32.p_filesz;
            size_t align = (is64 ? ph.p64.p_align : ph.p32.p_align) == 8 ? 8 : 4;
            unsigned char *notes = malloc(size);
            if (notes != NULL && fseek(file, (long) offset, SEEK_SET) == 0 && fread(notes, 1, size, file) == size) {
                found = find_build_id(notes, size, align, out, out_len);
            }
            free(notes);
        }
    }
    fclose(file);
    return found;
}

JNIEXPORT jobjectArray JNICALL
Java_com_mm_rifle_symbols_SystemSymbolsUploader_getUUID(JNIEnv *env, jobject thiz, jobjectArray paths) {
    jclass symbols_class = (*env)->FindClass(env, "com/mm/rifle/symbols/Symbols");
    if (symbols_class == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, symbols_class, "<init>", "()V");
    jfieldID lib_name = (*env)->GetFieldID(env, symbols_class, "libName", "Ljava/lang/String;");
    jfieldID uuid = (*env)->GetFieldID(env, symbols_class, "uuid", "Ljava/lang/String;");
    if (init == NULL || lib_name == NULL || uuid == NULL) {
        return NULL;
    }
    jsize count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    jobjectArray result = (*env)->NewObjectArray(env, count, symbols_class, NULL);
    for (jsize i = 0; result != NULL && i < count; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        jobject symbol = (*env)->NewObject(env, symbols_class, init);
        if (symbol == NULL) {
            return NULL;
        }
        (*env)->SetObjectField(env, symbol, lib_name, path);
        const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
        if (chars != NULL) {
            char hex[129];
            if (read_build_id(chars, hex, sizeof hex)) {
                (*env)->SetObjectField(env, symbol, uuid, (*env)->NewStringUTF(env, hex));
            }
            (*env)->ReleaseStringUTFChars(env, path, chars);
        }
        (*env)->SetObjectArrayElement(env, result, i, symbol);
        (*env)->DeleteLocalRef(env, symbol);
        (*env)->DeleteLocalRef(env, path);
    }
    return result;
}
