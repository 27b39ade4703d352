/*
 * Holds Russian interface texts for account statements, payment and transfer corrections and shop
 * stock sync, each paired with an English and a Kazakh rendering, and splits them into one map per
 * target language. The combined map is built once at top-level initialization, and the two derived
 * maps are computed from it right after, so both have exactly the same keys. Adding or editing a
 * text means changing only the combined map.
 */
package kz.torrovel.crm.ui

/**
 * Keys are the full Russian strings, so a lookup matches only when the text equals the key
 * character for character, including trailing periods, the arrow and the letter ё. Each Pair puts
 * English first and Kazakh second, and swapping them would swap the languages in both derived maps
 * without any error. mapOf keeps insertion order, and if the same key were written twice, the
 * later entry would replace the earlier one silently. Short keys such as С and По are single
 * words, so any other text that reads the same gets the same translation.
 */
val erpStatementTranslations: Map<String, Pair<String, String>> = mapOf(
    "Сумма перевода" to ("Transfer amount" to "Аударым сомасы"),
    "Корректировка оплаты обновит связанный документ. Комиссия по закупке или зарплате проводится отдельно." to (
        "Correcting payment updates its linked document. Purchase and payroll fees are posted separately." to
            "Төлемді түзету байланысты құжатты жаңартады. Сатып алу немесе жалақы комиссиясы бөлек өткізіледі."
        ),
    "Сумма перевода изменится на обоих счетах. Комиссия списывается отдельно со счёта отправителя." to (
        "The transfer changes on both accounts. The fee is debited separately from the sender." to
            "Аударым сомасы екі шотта да өзгереді. Комиссия жіберушінің шотынан бөлек алынады."
        ),
    "Комиссия связана с переводом. Измените её в карточке самого перевода." to (
        "This fee is linked to a transfer. Edit it in the transfer card." to
            "Комиссия аударыммен байланысты. Оны аударым карточкасында өзгертіңіз."
        ),
    "Выписка и операции →" to ("Statement and transactions →" to "Үзінді көшірме және операциялар →"),
    "Выписка по счёту" to ("Account statement" to "Шот бойынша үзінді көшірме"),
    "С" to ("From" to "Бастап"),
    "По" to ("To" to "Дейін"),
    "Этот месяц" to ("This month" to "Осы ай"),
    "Показать выписку" to ("Show statement" to "Үзінді көшірмені көрсету"),
    "Дата окончания должна быть не раньше даты начала." to (
        "The end date must not precede the start date." to
            "Аяқталу күні басталу күнінен ерте болмауы тиіс."
        ),
    "Не удалось загрузить выписку." to (
        "Could not load the statement." to
            "Үзінді көшірмені жүктеу мүмкін болмады."
        ),
    "Не удалось загрузить выписку. Проверьте соединение и повторите." to (
        "Could not load the statement. Check your connection and retry." to
            "Үзінді көшірме жүктелмеді. Байланысты тексеріп, қайталаңыз."
        ),
    "Остаток на начало" to ("Opening balance" to "Бастапқы қалдық"),
    "Приход до комиссии" to ("Receipts before fees" to "Комиссияға дейінгі түсім"),
    "Комиссии" to ("Fees" to "Комиссиялар"),
    "Фактически зачислено" to ("Net credited" to "Нақты түскен сома"),
    "Остаток на конец" to ("Closing balance" to "Соңғы қалдық"),
    "Для части старых операций комиссия не указана. Она не рассчитана предположительно." to (
        "Some older transactions have no recorded fee. No fee has been estimated." to
            "Кейбір бұрынғы операцияларда комиссия көрсетілмеген. Болжамды комиссия есептелмеді."
        ),
    "Комиссия из прихода уже учтена в фактическом зачислении." to (
        "Receipt fees are already included in the net credited amount." to
            "Түсім комиссиясы нақты түскен сомада ескерілген."
        ),
    "За выбранный период операций нет." to ("No transactions in the selected period." to "Таңдалған кезеңде операциялар жоқ."),
    "Комиссия" to ("Fee" to "Комиссия"),
    "Загрузить ещё" to ("Load more" to "Тағы жүктеу"),
    "Изменить операцию" to ("Edit transaction" to "Операцияны өзгерту"),
    "Операция" to ("Transaction" to "Операция"),
    "Сумма до комиссии" to ("Amount before fees" to "Комиссияға дейінгі сома"),
    "Комиссия не указана" to ("Fee not recorded" to "Комиссия көрсетілмеген"),
    "Фактическое движение" to ("Actual movement" to "Нақты қозғалыс"),
    "Версия" to ("Revision" to "Нұсқа"),
    "Всего списано" to ("Total debited" to "Барлығы есептен шығарылды"),
    "Причина изменения" to ("Reason for change" to "Өзгерту себебі"),
    "Исходные значения и причина сохраняются в журнале." to (
        "Original values and the reason are retained in the audit history." to
            "Бастапқы мәндер мен себеп журналда сақталады."
        ),
    "Изменения не подтверждены." to ("Changes were not confirmed." to "Өзгерістер расталмады."),
    "Подтверждение не получено. Повторите сохранение." to (
        "Confirmation was not received. Retry saving." to
            "Растау алынбады. Сақтауды қайталаңыз."
        ),
    "Остатки в NaRa Shop" to ("Veltra Shop stock" to "Veltra Shop қалдықтары"),
    "Отправляется доступный остаток готовой продукции и полуфабрикатов с учётом резервов." to (
        "Sends available finished and semi-finished stock after reservations." to
            "Резервтер ескерілген дайын өнім мен жартылай фабрикаттардың қолжетімді қалдығы жіберіледі."
        ),
    "Обновлено" to ("Updated" to "Жаңартылды"),
    "Синхронизировать остатки с Shop" to ("Sync stock with Shop" to "Shop қалдықтарын синхрондау"),
    "Сумма связана с документом или переводом. Здесь можно исправить назначение и комментарий." to (
        "The amount is linked to a document or transfer. You can edit the reference and note here." to
            "Сома құжатпен немесе аударыммен байланысты. Мұнда мақсаты мен түсініктемесін өзгертуге болады."
        ),
    "Системная проводка: доступны назначение и комментарий." to (
        "System entry: the reference and note can be edited." to
            "Жүйелік жазба: мақсаты мен түсініктемесін өзгертуге болады."
        ),
)

/**
 * Takes the first element of each pair, so this map keeps the combined map's keys and order; for
 * example, Комиссия maps to Fee. This line must stay below the combined map, because top-level
 * properties in one file initialize in textual order and reading the map before its initializer
 * runs would see null.
 */
val erpStatementEnglish: Map<String, String> = erpStatementTranslations.mapValues { it.value.first }
/**
 * Takes the second element of each pair in the same way. Where the Kazakh text is identical to the
 * Russian key, as with Операция, the lookup returns the same string it was given.
 */
val erpStatementKazakh: Map<String, String> = erpStatementTranslations.mapValues { it.value.second }
